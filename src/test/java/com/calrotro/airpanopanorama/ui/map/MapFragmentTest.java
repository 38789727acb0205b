/*
 * Drives the map screen of MainActivity, finding pins by their tags "m0", "m1" and so on. Tapping
 * a pin opens its info window. Tapping that window leads to a confirm dialog, the panorama screen
 * or the tickets screen, depending on whether the tour is downloaded or bought. setUp waits until
 * the gallery holds three tours, so every full map carries three pins. Pin tags keep counting up
 * when pins are made again. After a rebuild the new set therefore starts at "m3", and waiting for
 * a higher tag is how a test knows the rebuild has finished.
 */
package com.calrotro.airpanopanorama.ui.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calrotro.airpanopanorama.Host;
import com.calrotro.airpanopanorama.MainActivity;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.database.DatabaseHelper;
import com.calrotro.airpanopanorama.model.DownloadedPanorama;
import com.calrotro.airpanopanorama.ui.menu.MenuTest;
import com.calrotro.airpanopanorama.ui.panorama.PanoramaActivity;
import com.calrotro.airpanopanorama.ui.ticket.TicketsFragment;
import com.calrotro.airpanopanorama.utils.PersistInfoHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    /**
     * The two location permissions the map is expected to request, in the order the request must
     * list them.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * The controller is kept so that tests can drive lifecycle steps such as pause and resume on
     * the same activity instance.
     */
    private ActivityController<MainActivity> running;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        running = Host.startMain(false).visible();
        main = running.get();
        // Waiting for three gallery rows ensures the tours are stored before any test opens the
        // map, so pin counts are predictable.
        Host.settle(() -> DatabaseHelper.getInstance(main).loadGallery().size() == 3);
    }

    private View view() {
        // Lookups start from the decor view so they reach any view in the activity's window, the
        // map container and its pins included.
        return main.getWindow().getDecorView();
    }

    /** Waits for the map's pins ("m0", "m1", ...). */
    private void awaitPins(int count) throws Exception {
        // Pins are tagged in creation order, so the last tag of a batch being present means the
        // whole batch exists: count 3 waits for "m2", and count 6 waits for "m5".
        Host.settle(() -> view().findViewWithTag("m" + (count - 1)) != null);
    }

    /** The pins on the map. */
    private static List<View> pins(View view) {
        List<View> pins = new ArrayList<>();
        // Only tags made of "m" followed by digits count, so "m12" is a pin and any other tag is
        // not.
        if (view.getTag() instanceof String && ((String) view.getTag()).matches("m\\d+")) {
            pins.add(view);
        }
        // Walks the whole tree depth first, so pins on a detached map view can be counted too.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                pins.addAll(pins(((ViewGroup) view).getChildAt(i)));
            }
        }
        return pins;
    }

    /** Taps a pin, waits for its info window's preview and returns the window. */
    private View infoWindow(String pin) throws Exception {
        // The preview view is fetched after the click, because the info window exists only once a
        // pin has been tapped.
        view().findViewWithTag(pin).performClick();
        ImageView preview = view().findViewById(R.id.pin_image);
        // Each poll lets 100 ms pass before checking, and the window counts as ready only once its
        // preview image has a drawable.
        Host.settle(() -> {
            Host.wait(100);
            return preview.getDrawable() != null;
        });
        // The window is taken as the parent of its short info view, so texts read from it cover
        // the whole window.
        return (View) view().findViewById(R.id.map_info_short).getParent();
    }

    private AlertDialog dialog() {
        // The shadow returns the most recently shown dialog, so a caller must show the dialog it
        // wants immediately before reading it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void mapHandsAnUnboughtTourToTheTicketsScreen() throws Exception {
        MenuTest.choose(main, 2);
        awaitPins(3);
        // Location is not granted in this test, so opening the map must request both permissions.
        assertArrayEquals(LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        for (String pin : new String[]{"m0", "m1", "m2"}) {
            // Every pin's icon has to be a live, non-recycled bitmap of positive width.
            Bitmap icon = ((BitmapDrawable) ((ImageView) view().findViewWithTag(pin)).getDrawable()).getBitmap();
            assertTrue(icon.getWidth() > 0);
            assertFalse(icon.isRecycled());
        }
        // The camera has come to the last tour's pin at the map's zoom (20): the other tours lie far off.
        Host.wait(100);
        View map = view().findViewById(R.id.fragment_map_container);
        View last = view().findViewWithTag("m2");
        // m2 lies inside the map's bounds while m0 is placed beyond its right edge, which shows
        // the camera centred on the last pin.
        assertTrue(last.getLeft() > 0 && last.getRight() < map.getWidth());
        assertTrue(view().findViewWithTag("m0").getLeft() > map.getWidth());

        View window = infoWindow("m2");
        assertEquals(Arrays.asList("River Palace"), Host.texts(window));
        window.performClick();
        Host.wait(10);
        // An unbought tour's window asks first: the dialog shows the title, the one-ticket message
        // and the two buttons.
        assertEquals(Arrays.asList("River Palace", main.getString(R.string.map_user_one_ticket), "Cancel", "OK"),
                Host.texts(dialog().getWindow().getDecorView()));
        // Confirming with OK replaces the map with the tickets screen.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.wait(10);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof TicketsFragment);
    }

    @Test
    public void infoWindowOpensADownloadedTourAndGetsABoughtOneWithoutConfirm() throws Exception {
        // Tour 3 ("City Square", panorama 206) downloaded, tour 2 bought; location allowed.
        File dir = new File(main.getCacheDir(), "panorama_206");
        // The folder, its config.data file and the DownloadedPanorama row together make panorama
        // 206 count as downloaded.
        dir.mkdirs();
        new File(dir, "config.data").createNewFile();
        DownloadedPanorama record = new DownloadedPanorama();
        record.setPanoramaLocalDirectory(dir.getAbsolutePath());
        record.setPanoramaInfo(DatabaseHelper.getInstance(main).getPanoramaDao().queryForId(206L));
        DatabaseHelper.getInstance(main).getDownloadedPanoramaDao().create(record);
        // boughtIds is a static set, so tour 2 reads as bought wherever the app checks it.
        PersistInfoHelper.boughtIds.add(2L);
        // With location already granted, opening the map must make no permission request, which is
        // checked below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);

        MenuTest.choose(main, 2);
        awaitPins(3);
        assertNull(shadowOf(main).getLastRequestedPermission());

        // Pin m0 belongs to the downloaded tour, so its window opens PanoramaActivity with that
        // tour's id, 3, as the gallery item extra.
        infoWindow("m0").performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PanoramaActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3L, opened.getLongExtra("data_gallery_item_id", -1));

        // Bought: straight on to getting it (not on Wi-Fi: the size warning).
        infoWindow("m1").performClick();
        Host.wait(10);
        // The dialog's first text is the warning title, which shows that no buy confirm came
        // before it.
        assertEquals(main.getString(R.string.warning), Host.texts(dialog().getWindow().getDecorView()).get(0));

        // Not bought, and "no" to the confirm: nothing more happens.
        infoWindow("m2").performClick();
        // Declining the confirm must leave the map in place and start no activity.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.wait(10);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof MapFragment);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void oneTourMode() throws Exception {
        // one_item together with gallery_id 2 limits the map to that single tour.
        Bundle args = new Bundle();
        args.putBoolean("one_item", true);
        args.putLong("gallery_id", 2L);
        MapFragment fragment = new MapFragment();
        fragment.setArguments(args);
        main.setFragment(fragment, true);
        Host.wait(10);
        // Only one pin is expected, so this waits for "m0" alone.
        awaitPins(1);
        Host.wait(100);
        assertNull(view().findViewWithTag("m1"));
        assertEquals(Arrays.asList("Volcano Lake"), Host.texts(infoWindow("m0")));
        // In one-tour mode the map makes no location request at all.
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void eachTourKeepsOnePinAfterAPauseAndAfterComingBack() throws Exception {
        MenuTest.choose(main, 2);
        awaitPins(3);
        // The app goes to the background and comes back: the pins are made anew (m3 to m5).
        running.pause().resume();
        awaitPins(6);
        // Tags have reached m5, yet only three pins are in the tree, so the pins from before the
        // pause were removed.
        assertEquals(3, pins(view()).size());

        // About, then back to the map.
        MenuTest.choose(main, 3);
        main.onBackPressed();
        Host.wait(10);
        MapFragment screen = (MapFragment) main.getFragmentManager().findFragmentById(R.id.container);
        // Fragments are gathered from both the activity's manager and the screen's child manager,
        // and only the Google Maps MapFragment instances are kept, so a map left behind in either
        // place would be counted.
        List<Fragment> maps = new ArrayList<>(main.getFragmentManager().getFragments());
        maps.addAll(screen.getChildFragmentManager().getFragments());
        maps.removeIf(f -> !(f instanceof com.google.android.gms.maps.MapFragment));
        assertEquals(1, maps.size());
        // Coming back to the map makes the pins again, so their tags run on to m8.
        awaitPins(9);
        assertEquals(3, pins(view()).size());
    }

    @Test
    public void pinsStillLoadingWhenTheUserLeavesTheMap() throws Exception {
        // The images host holds the first pin's image until the user has left the map.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch left = new CountDownLatch(1);
        // The requested latch reaches zero once the first small-image request arrives, and that
        // request is held until left is counted down.
        Host.holdFirst("images.url", "/admin/images/small_", requested, left, new CountDownLatch(1));
        MenuTest.choose(main, 2);
        Host.settle(() -> requested.getCount() == 0);
        // The map view is kept before leaving because after onBackPressed it is no longer
        // reachable from the window.
        ViewGroup map = (ViewGroup) ((ViewGroup) view().findViewById(R.id.fragment_map_container)).getChildAt(0);
        main.onBackPressed();
        // The image is released only after the screen has been left, so the pins are finished on a
        // map that is no longer shown.
        left.countDown();
        // The pins are made on the map that was left, and the app goes on.
        Host.settle(() -> pins(map).size() == 3);
        // Back from the map returns to the Where to go screen, and the late pins do not disturb
        // it.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof com.calrotro.airpanopanorama.ui.wheretogo.WhereToGoFragment);
    }
}
