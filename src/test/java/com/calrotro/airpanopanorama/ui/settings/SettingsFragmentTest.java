/*
 * Tests the settings screen of the main activity, covering clearing the cache and restoring
 * purchases. setUp starts MainActivity through MenuTest before each test, and each test opens menu
 * entry 4 before it reads or taps the settings views. Each restore goes through restore(), which
 * clicks the button and returns the progress dialog. The test then waits for that dialog to close
 * before it checks the user's server record and the action bar.
 */
package com.calrotro.airpanopanorama.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.calrotro.airpanopanorama.Host;
import com.calrotro.airpanopanorama.MainActivity;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.database.DatabaseHelper;
import com.calrotro.airpanopanorama.model.DownloadedPanorama;
import com.calrotro.airpanopanorama.model.GalleryItem;
import com.calrotro.airpanopanorama.ui.menu.MenuTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Product id of the unlimited purchase, used both to mark it paid in the store and to request
     * its buy intent.
     */
    private static final String UNLIMITED = "buy_unlimited_non_consumable";
    /**
     * Account whose server record holds the unlimed flag that is checked after each restore.
     */
    private static final String USER = "test.user@example.com";

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        main = MenuTest.startMain();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Whatever dialog the click shows is the latest one. A ProgressDialog here shows that the
     * restore started, and any other kind of dialog fails the cast.
     */
    private ProgressDialog restore() {
        main.findViewById(R.id.restore_purchases_btn).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        return progress;
    }

    @Test
    public void clearingTheCacheDeletesFilesAndDownloadRecords() throws Exception {
        // Tour 3's only panorama (206) downloaded into the cache, as the app keeps it.
        File dir = new File(main.getCacheDir(), "panorama_206");
        dir.mkdirs();
        File config = new File(dir, "config.data");
        try (FileOutputStream out = new FileOutputStream(config)) {
            // 300 * 1024 = 307200 bytes, which the button shows as 0.3 MB with one decimal; after
            // clearing it reads 0.0 MB.
            out.write(new byte[300 * 1024]);
        }
        DownloadedPanorama record = new DownloadedPanorama();
        // The download record that links this directory to panorama 206 is what makes tour 3 count
        // as downloaded.
        record.setPanoramaLocalDirectory(dir.getAbsolutePath());
        record.setPanoramaInfo(DatabaseHelper.getInstance(main).getPanoramaDao().queryForId(206L));
        DatabaseHelper.getInstance(main).getDownloadedPanoramaDao().create(record);
        GalleryItem tour = DatabaseHelper.getInstance(main).getToursDao().queryForId(3L);
        assertTrue(tour.isDownloaded(main));

        MenuTest.choose(main, 4);
        assertEquals("1.0 (1)", text(R.id.version));
        assertEquals("Clear cache (0.3 MB)", text(R.id.clear_cache_button));

        MenuTest.tap(main.findViewById(R.id.clear_cache_button));   // a finger on the button reaches its block
        Host.settle(() -> text(R.id.clear_cache_button).equals("Clear cache (0.0 MB)"));
        assertFalse(config.exists());
        assertEquals(0, DatabaseHelper.getInstance(main).getDownloadedPanoramaDao().countOf());
        assertFalse(tour.isDownloaded(main));
    }

    @Test
    public void restoringPurchasesMakesAnOwnedUnlimitedCount() throws Exception {
        MenuTest.choose(main, 4);

        // The store owns nothing: the progress closes, the user stays as he was.
        ProgressDialog progress = restore();
        Host.settle(() -> !progress.isShowing());
        assertEquals(0, Host.server().user(USER).path("unlimed").asInt());
        assertEquals("0", text(R.id.actionbar_ticket_count));

        // Unlimited bought in the store; offline the restore tells of a network error.
        Host.store.setPaid(UNLIMITED);
        // 3 is the in-app billing API version passed to getBuyIntent.
        Host.store.getBuyIntent(3, main.getPackageName(), UNLIMITED, "inapp", "payload");
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back for the online restore.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ProgressDialog offline = restore();
        Host.settle(() -> !offline.isShowing());
        // Once the progress dialog closes, the latest dialog is the error alert, and its message
        // is found among the texts of its decor view.
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(error.getWindow().getDecorView()).contains(main.getString(R.string.network_error)));
        error.dismiss();
        // The failed restore leaves the server's unlimed at 0.
        assertEquals(0, Host.server().user(USER).path("unlimed").asInt());

        // Online: the user becomes unlimited on the server and the action bar shows infinity.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        ProgressDialog online = restore();
        Host.settle(() -> !online.isShowing());
        assertEquals(1, Host.server().user(USER).path("unlimed").asInt());
        assertEquals("\u221e", text(R.id.actionbar_ticket_count));
    }
}
