/*
 * Drives MainActivity from its first start through getting a tour from a gallery card. buyTicket
 * buys one ticket through the Tickets screen, and tapButton expands a card and taps its button.
 * The app then asks the Wi-Fi question, spends the ticket on Host.server, downloads the tour's
 * archives from the media host and starts PanoramaActivity with the tour id. The checks follow the
 * ticket on the server, in the local user row and in the action bar, then the tour row and its
 * files. They also cover the error dialogs for a server with no ticket, a stopped server and a
 * cut-short archive. message() and button() read and press the latest AlertDialog, and opened()
 * drains started activities until the viewer appears.
 */
package com.calrotro.airpanopanorama.ui.wheretogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calrotro.airpanopanorama.Host;
import com.calrotro.airpanopanorama.MainActivity;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.database.DatabaseHelper;
import com.calrotro.airpanopanorama.model.DownloadedPanorama;
import com.calrotro.airpanopanorama.model.GalleryItem;
import com.calrotro.airpanopanorama.ui.panorama.PanoramaActivity;
import com.calrotro.airpanopanorama.utils.PersistInfoHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** J7 get a tour from its card, J8 download it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTourFragmentTest {

    private static final String USER = "test.user@example.com";

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        controller = Host.startMain(true);
        main = controller.get();
        // The three tours are shown, between the gallery's spacer and footer.
        Host.settle(() -> screen("WhereToGoFragment") != null
                && ((WhereToGoFragment) screen("WhereToGoFragment")).list.getAdapter().getItemCount() == 5);
    }

    @Test
    public void downloadsATourWithABoughtTicket() throws Exception {
        buyTicket(2);
        tapButton(2);
        // Off Wi-Fi, the card's button asks first with the wifi_message_with_size text; its
        // positive button starts the download.
        assertEquals(main.getString(R.string.wifi_message_with_size, 101), message());
        button(DialogInterface.BUTTON_POSITIVE);

        // The viewer gets the tour id as the long extra data_gallery_item_id.
        assertEquals(2L, opened().getLongExtra("data_gallery_item_id", -1));
        // The one ticket bought is spent: 0 on the server, in the local user row and in the action
        // bar's count.
        assertEquals(0, Host.server().user(USER).path("ticket").asInt());
        assertEquals(0, (int) DatabaseHelper.getInstance(main).getUser().getTicket());
        assertEquals("0", ((TextView) main.findViewById(R.id.actionbar_ticket_count)).getText().toString());
        GalleryItem tour = DatabaseHelper.getInstance(main).getToursDao().queryForId(2L);
        // The tour's row must report bought and downloaded both through its stored flag and
        // through isDownloaded(main).
        assertTrue(tour.isBought() && tour.getDownloaded() && tour.isDownloaded(main));
        assertTrue(PersistInfoHelper.boughtIds.contains(2L));
        // After tour 2's download, panorama rows 204 and 205 must each have their files under
        // their own local directory: images for one, a video for the other.
        assertTrue(file(204, "config.data").exists() && file(204, "_f.jpg").exists() && file(204, "_d.jpg").exists());
        assertTrue(file(205, "config.data").exists() && file(205, "360video.mp4").exists());
        // The download screen stays in the fragment manager, its progress text left at 98%.
        assertEquals("98%", ((DownloadTourFragment) screen("DownloadTourFragment")).progress.getText().toString());
    }

    @Test
    public void cardButtonTakesEachWay() throws Exception {
        buyTicket(3);
        tapButton(3);
        // Declining the Wi-Fi question downloads nothing and leaves the ticket on the server.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertNull(screen("DownloadTourFragment"));
        assertEquals(1, Host.server().user(USER).path("ticket").asInt());

        onWifi();
        // Clearing the last dialog lets the null check below prove that no new dialog was shown.
        ShadowAlertDialog.reset();
        tapButton(3);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(screen("DownloadTourFragment"));
        assertEquals(3L, opened().getLongExtra("data_gallery_item_id", -1));

        // Back from the viewer, the gallery shows again.
        controller.pause().resume();
        Host.settle(() -> screen("DownloadTourFragment") == null);
        // With tour 3 downloaded, the button starts PanoramaActivity directly, and no download
        // screen appears.
        tapButton(3);
        assertEquals(PanoramaActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(screen("DownloadTourFragment"));
    }

    @Test
    public void backCancelsAndTheTourAlreadyAddedCountsAsDone() throws Exception {
        // The archive host holds the first archive until back has been pressed, then answers every
        // request with the tour server's own reply.
        CountDownLatch archiveRequested = new CountDownLatch(1);
        CountDownLatch backPressed = new CountDownLatch(1);
        CountDownLatch firstArchiveSent = new CountDownLatch(1);
        Host.holdFirst("media.url", "/admin/zip/", archiveRequested, backPressed, firstArchiveSent);
        buyTicket(3);
        tapButton(3);
        button(DialogInterface.BUTTON_POSITIVE);
        // Waits until the app's request for the first archive has reached the host.
        Host.settle(() -> archiveRequested.getCount() == 0);
        // Back is pressed while that archive is held; only after that is the host let go.
        main.onBackPressed();
        backPressed.countDown();
        // Allows up to 15 seconds for the held archive to be sent in full.
        assertTrue(firstArchiveSent.await(15, TimeUnit.SECONDS));
        // The cancelled task has the whole archive now; a task that went on would unzip it.
        Thread.sleep(500);
        Host.wait(2000);
        // The cancelled download leaves no screen, starts no viewer and does not mark tour 3
        // downloaded.
        assertNull(screen("DownloadTourFragment"));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(DatabaseHelper.getInstance(main).getToursDao().queryForId(3L).isDownloaded(main));

        // A second try on the same tour completes, and the server's count stays at 0 after the
        // single ticket bought.
        tapButton(3);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3L, opened().getLongExtra("data_gallery_item_id", -1));
        assertEquals(0, Host.server().user(USER).path("ticket").asInt());
        assertTrue(file(206, "config.data").exists());
    }

    @Test
    public void noTicketOnTheServerOrNoServerShowsItsError() throws Exception {
        buyTicket(2);
        // The same account spends its ticket on another device.
        HttpURLConnection other = (HttpURLConnection) new URL(Host.server().baseUrl() + "v1/user?id=" + USER).openConnection();
        other.setDoOutput(true);
        other.getOutputStream().write("tour_id=3".getBytes());
        assertEquals(200, other.getResponseCode());

        tapButton(2);
        button(DialogInterface.BUTTON_POSITIVE);
        // The app's spend request fails and shows ticket_error; the negative button then closes
        // the download screen.
        Host.settle(() -> main.getString(R.string.ticket_error).equals(message()));
        button(DialogInterface.BUTTON_NEGATIVE);
        assertNull(screen("DownloadTourFragment"));

        // With the server stopped, the same tap ends in network_error instead.
        Host.server().stop();
        tapButton(2);
        button(DialogInterface.BUTTON_POSITIVE);
        Host.settle(() -> main.getString(R.string.network_error).equals(message()));
        button(DialogInterface.BUTTON_NEGATIVE);
        assertNull(screen("DownloadTourFragment"));
        // Neither failure marks tour 2 bought.
        assertFalse(DatabaseHelper.getInstance(main).getToursDao().queryForId(2L).isBought());
    }

    @Test
    public void anArchiveThatCannotBeSavedShowsTheFileError() throws Exception {
        // The archive host sends a tenth of each archive, then drops the connection.
        Host.serveOwn("media.url", exchange -> {
            // Content length 10000 is announced, but only 1000 bytes are sent before the
            // connection closes, so reading the archive ends short.
            exchange.sendResponseHeaders(200, 10000);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.close();
        });
        buyTicket(3);
        tapButton(3);
        button(DialogInterface.BUTTON_POSITIVE);
        Host.settle(() -> main.getString(R.string.file_save_error).equals(message()));
        assertNull(screen("DownloadTourFragment"));
        Host.wait(1000);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The user has no ticket: the card's button opens the Tickets screen, where one is bought. */
    private void buyTicket(long tourId) throws Exception {
        tapButton(tourId);
        // With no ticket, the card's button opens the Tickets screen instead of downloading.
        assertNotNull(screen("TicketsFragment"));
        Host.store.setPaid("ticket_03");
        Host.settle(() -> main.findViewById(R.id.buy_one_ticket_btn) != null);
        main.findViewById(R.id.buy_one_ticket_btn).performClick();
        // Delivers the store's result for the ticket_03 sale under request code 1002 by calling
        // the activity's onActivityResult directly.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "onActivityResult",
                ClassParameter.from(int.class, 1002), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, Host.store.purchaseResult()));
        Host.settle(() -> screen("TicketsFragment") == null);
        assertEquals(1, Host.server().user(USER).path("ticket").asInt());
        // Pops one started activity, so that later getNextStartedActivity checks and opened() see
        // only what the tour steps start.
        shadowOf(main).getNextStartedActivity();
    }

    /** Opens the tour's card, if closed, and taps its button. */
    private void tapButton(long tourId) throws Exception {
        WhereToGoFragment gallery = (WhereToGoFragment) screen("WhereToGoFragment");
        RecyclerView list = gallery.list;
        // Newest first, after the left spacer: tour 3 at 1, tour 2 at 2, tour 1 at 3.
        int position = 4 - (int) tourId;
        list.scrollToPosition(position);
        // Measuring and laying out the list in a fixed 2000 by 1000 frame makes a view holder for
        // the scrolled-to position before it is looked up.
        list.measure(0, 0);
        list.layout(0, 0, 2000, 1000);
        ListItemViewHolder card = (ListItemViewHolder) list.findViewHolderForAdapterPosition(position);
        // The full block shows only on an expanded card, so a collapsed card is tapped open first;
        // the button is tapped either way.
        if (card.fullOneTicketBlock.getVisibility() != View.VISIBLE) {
            card.block.performClick();
            Host.wait(1000);
        }
        card.fullOpenTourBtn.performClick();
        Host.wait(100);
    }

    private android.app.Fragment screen(String tag) {
        return main.getFragmentManager().findFragmentByTag(tag);
    }

    private String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog is showing, so settle conditions on message() wait for a visible
        // dialog with that text.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    private void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        Host.wait(100);
    }

    private void onWifi() {
        // Wi-Fi is set both as the connected network of its type and as the active one, so a check
        // of either kind sees it.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
    }

    /** Lets the download run on until the app starts PanoramaActivity; returns its intent. */
    private Intent opened() throws Exception {
        // A one-slot array lets the lambda hand back the intent. Each poll waits 250 ms and pops
        // one started activity; any activity other than PanoramaActivity is dropped.
        Intent[] found = new Intent[1];
        Host.settle(() -> {
            Host.wait(250);
            Intent started = shadowOf(main).getNextStartedActivity();
            if (started != null && started.getComponent().getClassName().equals(PanoramaActivity.class.getName())) {
                found[0] = started;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private File file(long panoramaId, String name) throws Exception {
        // Finds the row by panorama_id and builds a path under its local directory; the file
        // itself may not exist.
        DownloadedPanorama row = DatabaseHelper.getInstance(main).getDownloadedPanoramaDao().queryBuilder()
                .where().eq("panorama_id", panoramaId).queryForFirst();
        return new File(row.getPanoramaLocalDirectory(), name);
    }
}
