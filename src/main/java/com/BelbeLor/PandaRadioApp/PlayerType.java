/*
 * Names the single playback type a screen's preferences can hold.
 */
package com.BelbeLor.PandaRadioApp;

/**
 * How a screen has its tracks played, as kept in its preferences: the screens stream them.
 */
public enum PlayerType {
    STREAM
}
