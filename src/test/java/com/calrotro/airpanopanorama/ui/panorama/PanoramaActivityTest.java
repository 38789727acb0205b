package com.calrotro.airpanopanorama.ui.panorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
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
import com.panframe.android.lib.PFAssetStatus;
import com.panframe.android.lib.PFNavigationMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PanoramaActivityTest {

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
        Collection<GalleryItem> tours = new TourService("test.user@example.com", app).loadTours()
                .toBlocking().first().getData();
        db.saveGalleryItems(tours);
        for (GalleryItem tour : tours) {
            if (tour.getId() != tourId) continue;
            tour.setBought(true);
            tour.setDownloaded(true);
            db.getToursDao().update(tour);
            for (PanoramaInfo panorama : tour.getPanoramas()) {
                File folder = Files.createTempDirectory("panorama_").toFile();
                File zip = new File(folder.getParentFile(), folder.getName() + ".zip");
                try (InputStream in = new URL(panorama.getArchiveUrl()).openStream()) {
                    Files.copy(in, zip.toPath());
                }
                new ZipDecompresser(folder.getPath(), zip.getPath()).unzip(percentage -> { });
                DownloadedPanorama row = new DownloadedPanorama();
                row.setPanoramaLocalDirectory(folder.getPath());
                row.setPanoramaInfo(panorama);
                db.getDownloadedPanoramaDao().create(row);
            }
        }
    }

    public static String folderOf(long panoramaId) throws Exception {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDownloadedPanoramaDao()
                .queryBuilder().where().eq("panorama_id", panoramaId).queryForFirst().getPanoramaLocalDirectory();
    }

    /** Opens the downloaded tour as the gallery does, once its first panorama is shown. */
    private PanoramaActivity open(long tourId) throws Exception {
        downloadTour(tourId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanoramaActivity.class)
                .putExtra("data_gallery_item_id", tourId);
        activity = Robolectric.buildActivity(PanoramaActivity.class, intent).setup().get();
        Host.settle(() -> activity.firstLoadSpinner.getVisibility() == View.GONE
                && activity.panosList.getAdapter() != null);
        return activity;
    }

    private PanoramaFragment fragment(String tag) {
        return (PanoramaFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static void assertCamera(PanoramaFragment fragment, float yaw, float pitch, float fov) {
        assertEquals(yaw, fragment.getCamera().getYaw(), 0.1);
        assertEquals(pitch, fragment.getCamera().getPitch(), 0.1);
        assertEquals(fov, fragment.getCamera().getFov(), 0.1);
    }

    private List<Long> selected() {
        List<Long> ids = new ArrayList<>();
        for (PanoramaInfo p : ((PanoramaDetailsListViewAdapter) activity.panosList.getAdapter()).panoramas) {
            if (p.isSelected()) ids.add(p.getId());
        }
        return ids;
    }

    private static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 200, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags across the panorama so that the camera turns right by the given degrees. */
    private void turn(float degrees) {
        PanoramaFragment fragment = fragment("fragment");
        float dx = degrees * fragment.getView().getWidth() / fragment.getCamera().getFov();
        touch(activity.leftView, MotionEvent.ACTION_DOWN, 300);
        touch(activity.leftView, MotionEvent.ACTION_MOVE, 300 - dx);
        touch(activity.leftView, MotionEvent.ACTION_UP, 300 - dx);
    }

    private void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 100);
        touch(view, MotionEvent.ACTION_UP, 100);
        Host.wait(10);
    }

    private static boolean shows(ImageView view, int drawable) {
        return view.getDrawable().getConstantState() == view.getContext().getDrawable(drawable).getConstantState();
    }

    @Test
    public void viewsAPanoramaAndFollowsAHotspot() throws Exception {
        open(1);
        PanoramaFragment fragment = fragment("fragment");
        // 201's config.data: hlookat 10, vlookat 5 (flipped), fov 90 / 3; its front face shown.
        assertCamera(fragment, 10, -5, 30);
        assertNotNull(((ImageView) ((ViewGroup) fragment.getView()).getChildAt(0)).getDrawable());
        assertEquals(Arrays.asList(201L), selected());

        turn(35);    // the hotspot to 202 sits at ath 45
        tap(activity.leftView);
        Host.settle(() -> Math.abs(fragment.getCamera().getYaw() + 160) < 0.1);

        assertCamera(fragment, -160, 10, 100 / 3f);   // 202: hlookat 200 wrapped, vlookat -10
        assertEquals(Arrays.asList(202L), selected());
    }

    @Test
    public void missingConfigDropsTheDownloadAndCloses() throws Exception {
        downloadTour(1);
        new File(folderOf(201), "config.data").delete();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanoramaActivity.class)
                .putExtra("data_gallery_item_id", 1L);
        activity = Robolectric.buildActivity(PanoramaActivity.class, intent).setup().get();

        Host.settle(() -> activity.isFinishing());
        assertTrue(DatabaseHelper.getInstance(activity).getDownloadedPanoramaDao().queryForAll().isEmpty());
    }

    @Test
    public void menuListsTheTourAndOpensAPick() throws Exception {
        open(1);
        activity.menuBtn.performClick();
        Host.wait(500);
        assertEquals(View.VISIBLE, activity.panosListBlock.getVisibility());
        List<String> texts = Host.texts(activity.panosListBlock);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("River Palace", "Main hall", "Throne room")));

        activity.panosList.setSelection(4);    // scrolled down to the description and the map
        Host.settle(() -> activity.panosList.findViewWithTag("m0") != null);
        assertTrue(Host.texts(activity.panosList).contains("Three halls linked by doors."));

        activity.panosList.performItemClick(null, 2, 2);   // Garden
        Host.settle(() -> Math.abs(fragment("fragment").getCamera().getYaw() + 30) < 0.1);
        assertEquals(Arrays.asList(203L), selected());
        Host.wait(1000);
        assertEquals(View.GONE, activity.panosListBlock.getVisibility());
    }
}
