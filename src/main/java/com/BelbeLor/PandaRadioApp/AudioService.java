package com.BelbeLor.PandaRadioApp;

import android.app.Service;

public abstract class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }
}
