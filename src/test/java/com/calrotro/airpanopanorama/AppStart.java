/*
 * Runs the whole app start under Robolectric with native graphics. Host.prepare sets up the server
 * and a fresh process state, then FirstTourActivity is built and set up. The main looper runs
 * until the signed-in user is stored. Finally the screen is drawn to a file and its texts are
 * printed.
 */
package com.calrotro.airpanopanorama;

import android.app.Activity;
import android.view.View;

import com.calrotro.airpanopanorama.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as its host would (mvn test -Dtest=AppStart): launches FirstTourActivity, lets it
 * settle, prints the texts on screen and writes a screenshot to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.prepare();
        System.out.println("Tour server stand-in at " + Host.server().baseUrl());
        Activity activity = Robolectric.buildActivity(FirstTourActivity.class).setup().get();
        // Moves the main looper's clock one second forward, running messages due by then, before
        // polling for the stored user.
        Host.wait(1000);
        Host.settle(() -> DatabaseHelper.getInstance(activity).getUser() != null);
        View screen = activity.getWindow().getDecorView();
        // The first frame starts the screen's animations; a second later they have ended.
        Host.screenshot(screen, new File("target/app-start.png"));
        Host.wait(1000);
        System.out.println("On screen: " + Host.texts(screen));
        File shot = new File("target/app-start.png");
        Host.screenshot(screen, shot);
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }
}
