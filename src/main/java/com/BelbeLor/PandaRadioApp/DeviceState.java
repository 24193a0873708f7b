/*
 * Static checks, made at the moment of asking, of whether storage can be written and whether a
 * network can be reached.
 */
package com.BelbeLor.PandaRadioApp;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * What the device can do now: reach a network, write to external storage.
 */
public final class DeviceState {

    private DeviceState() {
    }

    public static boolean isStorageAvailable() {
        // Only the mounted, writable state counts; read-only media gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether a network interface other than loopback is up. */
    public static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Any interface that is up is enough; whether it reaches the internet is not
                // tested.
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failed listing is treated as no network.
            e.printStackTrace();
        }
        return false;
    }
}
