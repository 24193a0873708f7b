/*
 * Reads track tags from a bundled asset and hands them to the callback.
 */
package com.BelbeLor.PandaRadioApp;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Reads the tags of a bundled audio file (execute(assetFileDescriptor)) and closes it. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used; try-with-resources closes the stream even when
        // reading fails.
        try (InputStream in = files[0].createInputStream()) {
            return TrackInfo.read(in);
        } catch (IOException e) {
            // A read failure reaches the callback as null info.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
