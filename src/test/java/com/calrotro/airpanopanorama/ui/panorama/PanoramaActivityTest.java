/*
 * Exercises PanoramaActivity on tours prepared by downloadTour, which stores them as bought and
 * downloaded with their archives unzipped. The activity shows two PanoramaFragments tagged
 * "fragment" and "fragment1", kept in step. rightView becomes visible only in stereo mode. A
 * slide-out list holds the tour's panoramas, and video entries play through a panframe asset.
 * Tests read the activity's package-visible fields directly and one private field through
 * reflection. Most waits poll with Host.settle until the camera, the spinner or the player status
 * reaches the expected state. Drags are built as raw touch events, and device rotation is fed in
 * through Robolectric's sensor shadow.
 */
package com.calrotro.airpanopanorama.ui.panorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calrotro.airpanopanorama.Host;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.database.DatabaseHelper;
import com.calrotro.airpanopanorama.model.DownloadedPanorama;
import com.calrotro.airpanopanorama.model.GalleryItem;
import com.calrotro.airpanopanorama.model.PanoramaInfo;
import com.calrotro.airpanopanorama.server.service.TourService;
import com.calrotro.airpanopanorama.ui.panoramas.PanoramaDetailsListViewAdapter;
import com.calrotro.airpanopanorama.utils.AnalyticsHelper;
import com.calrotro.airpanopanorama.utils.ZipDecompresser;
import com.makeramen.roundedimageview.RoundedImageView;
import com.panframe.android.lib.PFAsset;
import com.panframe.android.lib.PFAssetStatus;
import com.panframe.android.lib.PFNavigationMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;

@RunWith(RobolectricTestRunner.class)
public class PanoramaActivityTest {

    /**
     * Each test sets this field, so helpers such as fragment, selected and turn always act on the
     * screen now under test.
     */
    private PanoramaActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    /**
     * The state J8 leaves behind (MainActivity started the tracker): the tour stored bought and
     * downloaded, and each panorama's archive from the tour server unzipped into its own folder
     * named by a DownloadedPanorama row.
     */
    public static void downloadTour(long tourId) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AnalyticsHelper.initTrackerWithContext(RuntimeEnvironment.getApplication());
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // loadTours yields an observable, and toBlocking().first() waits for its first emission,
        // so the tour list is ready before the next line runs.
        Collection<GalleryItem> tours = new TourService("test.user@example.com", app).loadTours()
                .toBlocking().first().getData();
        // Every tour is stored, but only the one with the given id is marked bought and
        // downloaded.
        db.saveGalleryItems(tours);
        for (GalleryItem tour : tours) {
            if (tour.getId() != tourId) continue;
            tour.setBought(true);
            tour.setDownloaded(true);
            db.getToursDao().update(tour);
            for (PanoramaInfo panorama : tour.getPanoramas()) {
                // Each panorama gets a fresh temporary folder. Its archive is saved beside the
                // folder, under the folder's name plus ".zip", rather than inside the folder it is
                // unzipped into.
                File folder = Files.createTempDirectory("panorama_").toFile();
                File zip = new File(folder.getParentFile(), folder.getName() + ".zip");
                // try-with-resources closes the download stream even when the copy fails.
                try (InputStream in = new URL(panorama.getArchiveUrl()).openStream()) {
                    Files.copy(in, zip.toPath());
                }
                // Progress reports are ignored, and the unzip finishes before the row below is
                // written.
                new ZipDecompresser(folder.getPath(), zip.getPath()).unzip(percentage -> { });
                DownloadedPanorama row = new DownloadedPanorama();
                row.setPanoramaLocalDirectory(folder.getPath());
                row.setPanoramaInfo(panorama);
                // One DownloadedPanorama row per panorama ties it to its folder, and the activity
                // looks up panoramas through these rows.
                db.getDownloadedPanoramaDao().create(row);
            }
        }
    }

    public static String folderOf(long panoramaId) throws Exception {
        // queryForFirst yields null when no row matches, so the id passed must belong to a
        // downloaded panorama.
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDownloadedPanoramaDao()
                .queryBuilder().where().eq("panorama_id", panoramaId).queryForFirst().getPanoramaLocalDirectory();
    }

    /** Opens the downloaded tour as the gallery does, once its first panorama is shown. */
    private PanoramaActivity open(long tourId) throws Exception {
        // setup runs the activity through create, start and resume before the waits begin.
        downloadTour(tourId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanoramaActivity.class)
                .putExtra("data_gallery_item_id", tourId);
        activity = Robolectric.buildActivity(PanoramaActivity.class, intent).setup().get();
        Host.settle(() -> activity.panosList.getAdapter() != null);
        settleOnStill();
        return activity;
    }

    /** Waits for the spinner to go and both views to have their panorama (no longer locked). */
    private void settleOnStill() throws Exception {
        // Both fragments must report their panorama as not locked, so the views are checked only
        // once both have it.
        Host.settle(() -> activity.firstLoadSpinner.getVisibility() == View.GONE
                && !fragment("fragment").getPanorama().isLocked() && !fragment("fragment1").getPanorama().isLocked());
    }

    private PanoramaFragment fragment(String tag) {
        return (PanoramaFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Each camera value is compared to within 0.1 degree.
     */
    private static void assertCamera(PanoramaFragment fragment, float yaw, float pitch, float fov) {
        assertEquals(yaw, fragment.getCamera().getYaw(), 0.1);
        assertEquals(pitch, fragment.getCamera().getPitch(), 0.1);
        assertEquals(fov, fragment.getCamera().getFov(), 0.1);
    }

    private List<Long> selected() {
        List<Long> ids = new ArrayList<>();
        // The adapter's panoramas list is read directly, and its selected flags mark the panorama
        // now shown.
        for (PanoramaInfo p : ((PanoramaDetailsListViewAdapter) activity.panosList.getAdapter()).panoramas) {
            if (p.isSelected()) ids.add(p.getId());
        }
        return ids;
    }

    private static void touch(View view, int action, float x) {
        // Only x varies; y stays at 200 and each event is stamped with the current time.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 200, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled once dispatch has returned, because it is not used after that.
        event.recycle();
    }

    /** Drags across the panorama so that the camera turns right by the given degrees. */
    private void turn(float degrees) {
        PanoramaFragment fragment = fragment("fragment");
        // The drag length is the angle times pixels per degree. For example, at fov 30 in a 600 px
        // wide view, turning 35 degrees needs 35 * 600 / 30 = 700 px.
        float dx = degrees * fragment.getView().getWidth() / fragment.getCamera().getFov();
        // The finger moves left from x 300 to 300 - dx, which turns the camera right; dx may take
        // the end point below zero.
        touch(activity.leftView, MotionEvent.ACTION_DOWN, 300);
        touch(activity.leftView, MotionEvent.ACTION_MOVE, 300 - dx);
        touch(activity.leftView, MotionEvent.ACTION_UP, 300 - dx);
    }

    private void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 100);
        touch(view, MotionEvent.ACTION_UP, 100);
        // The short wait lets the tap's posted handling run before callers check the views.
        Host.wait(10);
    }

    private static boolean shows(ImageView view, int drawable) {
        // Constant states are compared because getDrawable builds a new Drawable each time, while
        // drawables from one resource share a constant state.
        return view.getDrawable().getConstantState() == view.getContext().getDrawable(drawable).getConstantState();
    }

    private boolean stereo() {
        // stereoEnabled is private, so it is read by reflection, and the generic result is unboxed
        // to boolean.
        return ReflectionHelpers.getField(activity, "stereoEnabled");
    }

    @Test
    public void viewsAPanoramaAndFollowsAHotspot() throws Exception {
        // Tour 1 opens on its first panorama, 201.
        open(1);
        PanoramaFragment fragment = fragment("fragment");
        // 201's config.data: hlookat 10, vlookat 5 (flipped), fov 90 / 3; its front face shown.
        assertCamera(fragment, 10, -5, 30);
        // The fragment's first child is an image view that must already hold the picture.
        assertNotNull(((ImageView) ((ViewGroup) fragment.getView()).getChildAt(0)).getDrawable());
        assertEquals(Arrays.asList(201L), selected());

        turn(35);    // the hotspot to 202 sits at ath 45
        tap(activity.leftView);
        // The poll ends once the yaw is within 0.1 of -160, which means the hotspot's move to
        // panorama 202 has finished.
        Host.settle(() -> Math.abs(fragment.getCamera().getYaw() + 160) < 0.1);

        assertCamera(fragment, -160, 10, 100 / 3f);   // 202: hlookat 200 wrapped, vlookat -10
        assertEquals(Arrays.asList(202L), selected());
        assertEquals(View.VISIBLE, activity.menuBtn.getVisibility());   // the hotspot's tap left the controls
    }

    @Test
    public void theTitleAndListAreSetUpWithTheScreen() throws Exception {
        downloadTour(1);
        synchronized (DatabaseHelper.class) {   // no other thread gets the database while the screen is made
            // Only create is run, so the title and the list adapter must be set inside onCreate
            // itself.
            activity = Robolectric.buildActivity(PanoramaActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    PanoramaActivity.class).putExtra("data_gallery_item_id", 1L)).create().get();
        }
        assertEquals("River Palace", activity.panosTitle.getText().toString());
        assertNotNull(activity.panosList.getAdapter());
    }

    @Test
    public void missingConfigDropsTheDownloadAndCloses() throws Exception {
        downloadTour(1);
        // Deleting 201's config leaves the tour's first panorama without its settings.
        new File(folderOf(201), "config.data").delete();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanoramaActivity.class)
                .putExtra("data_gallery_item_id", 1L);
        activity = Robolectric.buildActivity(PanoramaActivity.class, intent).setup().get();

        // The activity finishes itself, and every DownloadedPanorama row of the tour is removed,
        // not only 201's.
        Host.settle(() -> activity.isFinishing());
        assertTrue(DatabaseHelper.getInstance(activity).getDownloadedPanoramaDao().queryForAll().isEmpty());
    }

    @Test
    public void missingConfigClosesWhenALoadEndsBeforeTheOtherViewIsMade() throws Exception {
        // Each AsyncTask is run on the common pool and joined at once, so its load ends before
        // execute returns, ahead of the second view being made.
        ShadowPausedAsyncTask.overrideExecutor(load -> ForkJoinPool.commonPool().submit(load).join());
        missingConfigDropsTheDownloadAndCloses();
    }

    @Test
    public void menuListsTheTourAndOpensAPick() throws Exception {
        open(1);
        // Each tap on the menu button or beside the list is followed by 500 ms, long enough for
        // the list to slide in or out.
        activity.menuBtn.performClick();
        Host.wait(500);
        activity.panosListBlock.performClick();   // a tap beside the list closes it
        Host.wait(500);
        assertEquals(View.GONE, activity.panosListBlock.getVisibility());
        activity.menuBtn.performClick();
        Host.wait(500);
        assertEquals(View.VISIBLE, activity.panosListBlock.getVisibility());
        List<String> texts = Host.texts(activity.panosListBlock);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("River Palace", "Main hall", "Throne room")));
        // Only the preview of the open panorama carries a border.
        assertTrue(preview(0).getBorderWidth() > 0);     // the open panorama
        assertEquals(0f, preview(1).getBorderWidth(), 0);

        // Position 4 brings the description row and the list's map into view; the map's pin m0 is
        // awaited as the sign it loaded.
        activity.panosList.setSelection(4);    // scrolled down to the description and the map
        Host.settle(() -> activity.panosList.findViewWithTag("m0") != null);
        assertTrue(Host.texts(activity.panosList).contains("Three halls linked by doors."));

        // Position 2 is Garden, panorama 203, and its camera opens at yaw -30.
        activity.panosList.performItemClick(null, 2, 2);   // Garden
        Host.settle(() -> Math.abs(fragment("fragment").getCamera().getYaw() + 30) < 0.1);
        assertEquals(Arrays.asList(203L), selected());
        // The list closes by itself once a pick has been made.
        Host.wait(1000);
        assertEquals(View.GONE, activity.panosListBlock.getVisibility());
    }

    private static void rotate(SensorManager sensors, double degrees) {
        // A turn of the given degrees about the z axis is the quaternion (0, 0, sin(half),
        // cos(half)). For example, 30 degrees gives half = 0.2618 rad, about (0, 0, 0.259, 0.966).
        float half = (float) Math.toRadians(degrees) / 2;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)}).setTimestamp(1).build());
    }

    @Test
    public void tapGyroscopeAndStereoModes() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The rotation sensor is added before the screen opens, so the activity can find it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        open(1);
        PanoramaFragment left = fragment("fragment");
        PanoramaFragment right = fragment("fragment1");

        // A tap on the view hides the controls and shows the logo; a second tap restores them.
        tap(activity.leftView);
        assertEquals(View.INVISIBLE, activity.menuBtn.getVisibility());
        assertEquals(View.VISIBLE, activity.panoramaLogo.getVisibility());
        assertEquals(View.GONE, activity.panoramaSponsors.getVisibility());   // tours 18 and 20 only
        tap(activity.leftView);
        assertEquals(View.VISIBLE, activity.menuBtn.getVisibility());
        assertEquals(View.GONE, activity.panoramaLogo.getVisibility());

        activity.gyroscopeBtn.performClick();
        assertTrue(shows(activity.gyroscopeBtn, R.drawable.ic_gyroscope_on));
        // The first reading sets the starting orientation, and the 30 degree turn then moves the
        // yaw from 10 to -20 in both views.
        rotate(sensors, 0);
        rotate(sensors, 30);     // the device turns left: both views follow from yaw 10
        assertEquals(-20, left.getCamera().getYaw(), 0.5);
        assertEquals(-20, right.getCamera().getYaw(), 0.5);
        turn(20);                // touch is off
        assertEquals(-20, left.getCamera().getYaw(), 0.5);

        activity.gyroscopeBtn.performClick();
        assertTrue(shows(activity.gyroscopeBtn, R.drawable.ic_gyroscope_off));
        // With the gyroscope off, rotation is ignored and touch works again, so a 20 degree drag
        // takes the yaw from -20 to 0.
        rotate(sensors, 60);
        turn(20);
        assertEquals(0, left.getCamera().getYaw(), 0.5);

        // Stereo shows the second view and hides the menu button.
        activity.panoramaStereoBtn.performClick();
        assertEquals(View.VISIBLE, activity.rightView.getVisibility());
        assertEquals(View.GONE, activity.menuBtn.getVisibility());
        // Stereo follows the device again, with a new starting reading, so the step from 90 to 120
        // moves the yaw from 0 to -30.
        rotate(sensors, 90);
        rotate(sensors, 120);
        assertEquals(-30, right.getCamera().getYaw(), 0.5);
        // Tapping vrClickBlock leaves stereo and brings the menu button back.
        activity.vrClickBlock.performClick();
        assertEquals(View.GONE, activity.rightView.getVisibility());
        assertEquals(View.VISIBLE, activity.menuBtn.getVisibility());
    }

    private View row(int position) {
        // getChildAt counts only rows on screen, so the adapter position is shifted by the first
        // visible position.
        return activity.panosList.getChildAt(position - activity.panosList.getFirstVisiblePosition());
    }

    private RoundedImageView preview(int position) {
        return (RoundedImageView) row(position).findViewById(R.id.panorama_info_preview_image);
    }

    private void pick(int position) {
        // The list is opened first only when it is not already showing, so pick works from either
        // state.
        if (activity.panosListBlock.getVisibility() != View.VISIBLE) {
            activity.menuBtn.performClick();
            Host.wait(500);
        }
        // The list's item click handler is called directly, with position and id set to the same
        // value.
        activity.panosList.performItemClick(null, position, position);
        Host.wait(500);
    }

    @Test
    public void aTourThatStartsWithAVideoPlaysItAtOnce() throws Exception {
        // The served list holds a single tour, 4, whose entries are both videos. Durations of
        // 30000 and 40000 show up as scrubber maximums of 30 and 40, so the scrubber counts in
        // seconds.
        Host.serve("[{\"id\": 4, \"location_x\": 0, \"location_y\": 0, \"color\": \"3366cc\","
                + " \"thumb\": \"t4.jpg\", \"background\": \"t4.jpg\", \"content\": {\"title\": \"Flight\", \"description\": \"\", \"adress\": \"\"},"
                + " \"panos\": [{\"id\": 401, \"file\": \"p401.jpg\", \"zip\": \"tour4_401.zip\","
                + " \"content\": {\"title\": \"Video: Flight\"}, \"on_click\": \"\", \"duration\": 30000},"
                + " {\"id\": 402, \"file\": \"p402.jpg\", \"zip\": \"tour4_402.zip\","
                + " \"content\": {\"title\": \"Video: Landing\"}, \"on_click\": \"\", \"duration\": 40000}]}]");
        downloadTour(4);
        ActivityController<PanoramaActivity> controller = Robolectric.buildActivity(PanoramaActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PanoramaActivity.class).putExtra("data_gallery_item_id", 4L)).setup();
        activity = controller.get();
        // A tour whose first entry is a video starts playing with no pick.
        Host.settle(() -> activity.pfasset.getStatus() == PFAssetStatus.PLAYING);
        assertEquals(View.VISIBLE, activity.videoFrame.getVisibility());
        assertEquals(30, activity.videoScrubber.getMax());

        // A tap on the video hides the controls, as it does on a still.
        tap(activity.videoFrame);
        assertEquals(View.INVISIBLE, activity.menuBtn.getVisibility());

        // The first asset is kept so that it can be checked as stopped after the switch.
        PFAsset first = activity.pfasset;
        pick(1);   // the second video: the first one goes
        assertEquals(PFAssetStatus.STOPPED, first.getStatus());
        // Only one player view stays in the frame after the switch.
        assertEquals(1, activity.videoFrame.getChildCount());
        assertEquals(40, activity.videoScrubber.getMax());

        // The timer is taken before leaving, because its end is checked after the screen is
        // destroyed.
        Timer timer = activity.scrubberMonitorTimer;
        activity.onBackPressed();   // left while it plays: its timer ends with the screen
        controller.pause().stop().destroy();
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so the throw
        // shows the timer ended with the screen.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() { }
        }, 0));
    }

    @Test
    public void aVideoPickedWhileTheStillLoadsPlays() throws Exception {
        List<Runnable> loads = new ArrayList<>();
        // Background loads are collected instead of run, so the still is still loading when the
        // video is picked.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        downloadTour(2);
        activity = Robolectric.buildActivity(PanoramaActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PanoramaActivity.class).putExtra("data_gallery_item_id", 2L)).setup().get();
        pick(1);   // the video, before the still has loaded
        // The held loads run on another thread, and get waits until they are all done.
        Executors.newSingleThreadExecutor().submit(() -> loads.forEach(Runnable::run)).get();
        Host.wait(10);
        // The late loads must neither close the screen nor stop the video.
        assertTrue(!activity.isFinishing());
        assertEquals(PFAssetStatus.PLAYING, activity.pfasset.getStatus());
        tap(activity.videoFrame);
        assertEquals(View.INVISIBLE, activity.menuBtn.getVisibility());
    }

    @Test
    public void playsAVideoEntryAndGoesBackToStills() throws Exception {
        open(2);
        activity.menuBtn.performClick();
        Host.wait(500);
        // Only video entries show the video mark in the list.
        assertEquals(View.GONE, row(0).findViewById(R.id.panorama_info_video).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.panorama_info_video).getVisibility());
        pick(1);   // "Video: Flight over the lake", 65 s
        assertEquals(View.GONE, activity.leftView.getVisibility());
        assertEquals(View.VISIBLE, activity.videoFrame.getVisibility());
        assertTrue(shows(activity.videoPlayButton, R.drawable.ic_pause_button));
        // The scrubber's maximum is the video's length in seconds.
        assertEquals(65, activity.videoScrubber.getMax());
        Host.wait(5000);
        // The scrubber's timer thread moves the thumb and posts the text; both catch up with the clock.
        Host.settle(() -> activity.videoScrubberText.getText().toString().equals("0:05/1:05")
                && activity.videoScrubber.getProgress() == 5);

        // The play button toggles between pause and play, and its icon follows.
        activity.videoPlayButton.performClick();
        assertTrue(shows(activity.videoPlayButton, R.drawable.ic_play_button));
        activity.videoPlayButton.performClick();
        assertEquals(PFAssetStatus.PLAYING, activity.pfasset.getStatus());

        // A tap at the middle of the scrubber seeks to about half of 65 s; the range 20 to 45
        // leaves room for the bar's padding.
        float x = activity.videoScrubber.getWidth() / 2f;
        touch(activity.videoScrubber, MotionEvent.ACTION_DOWN, x);
        touch(activity.videoScrubber, MotionEvent.ACTION_UP, x);
        int second = activity.videoScrubber.getProgress();
        assertTrue("" + second, second > 20 && second < 45);
        // The player jumps to the second the scrubber now shows.
        assertEquals(second, activity.pfasset.getPlaybackTime(), 0.01);
        // A single minute digit and two second digits are enough, because the tap lands between 20
        // and 45 seconds.
        assertEquals(String.format("0:%02d/1:05", second), activity.videoScrubberText.getText().toString());

        activity.videoMute.performClick();
        assertTrue(shows(activity.videoMute, R.drawable.ic_mute));

        pick(0);   // back to the still
        settleOnStill();
        assertEquals(View.VISIBLE, activity.leftView.getVisibility());
        assertEquals(View.GONE, activity.videoFrame.getVisibility());
        // Panorama 204 opens at yaw 0 and pitch 0, with fov 95 / 3.
        assertCamera(fragment("fragment"), 0, 0, 95 / 3f);
        assertEquals(Arrays.asList(204L), selected());
    }

    @Test
    public void videoGyroscopeAndStereo() throws Exception {
        open(2);
        pick(1);
        activity.gyroscopeBtn.performClick();
        // The gyroscope switches the video to motion navigation and turns off touch on its frame;
        // a second press switches both back.
        assertEquals(PFNavigationMode.MOTION, activity.currentNavigationMode);
        assertTrue(activity.videoFrame.touchDisabled);
        activity.gyroscopeBtn.performClick();
        assertEquals(PFNavigationMode.TOUCH, activity.currentNavigationMode);
        assertTrue(!activity.videoFrame.touchDisabled);

        activity.videoPlayButton.performClick();   // paused; stereo plays it again
        activity.panoramaStereoBtn.performClick();
        assertTrue(stereo());
        assertEquals(PFNavigationMode.MOTION, activity.currentNavigationMode);
        assertEquals(PFAssetStatus.PLAYING, activity.pfasset.getStatus());
        assertEquals(View.INVISIBLE, activity.videoPlayButton.getVisibility());
        // 70 s is longer than the 65 s video, so playback completes and stereo starts it again
        // from the beginning.
        Host.wait(70000);     // completed in stereo: plays again
        assertEquals(PFAssetStatus.PLAYING, activity.pfasset.getStatus());
        assertTrue(activity.pfasset.getPlaybackTime() < 10);

        // Leaving stereo returns to touch navigation and shows the play button again.
        activity.vrClickBlock.performClick();
        assertTrue(!stereo());
        assertEquals(PFNavigationMode.TOUCH, activity.currentNavigationMode);
        assertEquals(View.VISIBLE, activity.videoPlayButton.getVisibility());
        Host.wait(70000);     // completed outside stereo: stays stopped
        assertEquals(PFAssetStatus.COMPLETE, activity.pfasset.getStatus());
    }
}
