/*
 * Drives the video panorama screen under Robolectric, using the 360 video in panorama 205's folder
 * from a downloaded tour. The first test takes one activity through play, pause, gyroscope, stereo
 * and back, and after each click it checks the button texts, the scrubber state, the navigation
 * mode and the asset status. The second test checks that leaving during playback cancels the
 * scrubber timer. Host.prepare runs before each test, and each test downloads tour 2 before
 * building the activity, because the video path is read from that tour's folder.
 */
package com.calrotro.airpanopanorama.ui.panorama.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.calrotro.airpanopanorama.Host;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.ui.panorama.PanoramaActivityTest;
import com.panframe.android.lib.PFAssetStatus;
import com.panframe.android.lib.PFNavigationMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class VideoPanoramaActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    @Test
    public void playsAVideoFile() throws Exception {
        PanoramaActivityTest.downloadTour(2);
        VideoPanoramaActivity activity = Robolectric.buildActivity(VideoPanoramaActivity.class).setup().get();
        activity.playButton.performClick();   // no video yet: nothing to play or switch
        activity.panoramaStereoBtn.performClick();
        activity.loadVideo("file://" + PanoramaActivityTest.folderOf(205) + "/360video.mp4");
        // Loading a video leaves the scrubber disabled until play is pressed.
        Host.wait(10);
        assertTrue(!activity.scrubber.isEnabled());

        activity.playButton.performClick();
        assertEquals(activity.getString(R.string.pause), activity.playButton.getText().toString());
        assertTrue(activity.scrubber.isEnabled());
        // The test expects progress 5 after the Host.wait(5000) below. At the same ratio, the
        // later 70000 wait runs past this maximum of 65 and ends playback.
        assertEquals(65, activity.scrubber.getMax());
        Host.wait(5000);
        Host.settle(() -> activity.scrubber.getProgress() == 5);
        activity.playButton.performClick();
        assertEquals(activity.getString(R.string.play), activity.playButton.getText().toString());

        activity.gyroscopeBtn.performClick();
        assertEquals(activity.getString(R.string.on), activity.gyroscopeBtn.getText().toString());
        assertEquals(PFNavigationMode.MOTION, activity.currentNavigationMode);
        activity.gyroscopeBtn.performClick();
        assertEquals(activity.getString(R.string.off), activity.gyroscopeBtn.getText().toString());

        // Entering stereo hides the play button, keeps the asset playing and switches to MOTION
        // navigation, even though the gyroscope was just turned off. Leaving stereo goes back to
        // TOUCH.
        activity.panoramaStereoBtn.performClick();
        assertTrue(stereo(activity));
        assertEquals(View.GONE, activity.playButton.getVisibility());
        assertEquals(PFAssetStatus.PLAYING, activity.pfasset.getStatus());
        assertEquals(PFNavigationMode.MOTION, activity.currentNavigationMode);
        activity.panoramaStereoBtn.performClick();
        assertTrue(!stereo(activity));
        assertEquals(View.VISIBLE, activity.playButton.getVisibility());
        assertEquals(PFNavigationMode.TOUCH, activity.currentNavigationMode);

        Host.wait(70000);    // played to the end
        assertEquals(activity.getString(R.string.play), activity.playButton.getText().toString());
        activity.panoramaBackBtn.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingWhileItPlaysEndsTheScrubberTimer() throws Exception {
        PanoramaActivityTest.downloadTour(2);
        ActivityController<VideoPanoramaActivity> controller = Robolectric.buildActivity(VideoPanoramaActivity.class).setup();
        controller.get().loadVideo("file://" + PanoramaActivityTest.folderOf(205) + "/360video.mp4");
        controller.get().playButton.performClick();
        // The timer is captured while playback runs so it can still be probed after the activity
        // is destroyed.
        Timer timer = controller.get().scrubberMonitorTimer;
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        // java.util.Timer throws IllegalStateException when a task is scheduled on a cancelled
        // timer, so this passes only if leaving and destroying the activity cancelled it.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() { }
        }, 0));
    }

    /**
     * Reads the activity's stereoEnabled field through Robolectric's ReflectionHelpers; the
     * generic result is taken as boolean from this method's return type.
     */
    private static boolean stereo(VideoPanoramaActivity activity) {
        return ReflectionHelpers.getField(activity, "stereoEnabled");
    }
}
