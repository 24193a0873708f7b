/*
 * Resolves a screen name to an activity class in this package, launches it through AppHost, then
 * prints its description and saves its image.
 */
package com.BelbeLor.PandaRadioApp;

import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: launches the screen named by -Dscreen (Radio240215 by default) under Robolectric,
 * with the stand-in stream server, prints what it shows and writes target/SCREEN.png.
 *
 *     mvn -B test -Dtest=Start -Dscreen=Radio240216
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Radio240215");
        // An unknown name makes Class.forName throw ClassNotFoundException, and a class that is
        // not an AppCompatActivity makes asSubclass throw ClassCastException; either fails the
        // test before launch.
        AppCompatActivity screen = AppHost.launch(
                Class.forName("com.BelbeLor.PandaRadioApp." + name).asSubclass(AppCompatActivity.class)).get();
        System.out.println(AppHost.describe(screen));
        AppHost.snapshot(screen, new File("target", name + ".png"));
    }
}
