/*
 * Robolectric tests of MainActivity's tour gallery. Each test reaches the gallery through
 * Host.startMain as a returning user whose city is Berlin, then waits until the list holds five
 * items and firstLaunch has turned false. The tests cover the list, the first-start welcome,
 * opening and closing a tour card, back handling, offline loading and an unlimited user. List
 * items are read through the RecyclerView's view holders after scrolling to them, and time moves
 * only through Host.wait and Host.settle.
 */
package com.calrotro.airpanopanorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrotro.airpanopanorama.database.DatabaseHelper;
import com.calrotro.airpanopanorama.utils.PersistInfoHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/** The tour gallery (J4), the first-start welcome (J5), the tour card (J6) and back (J22). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept across calls within one test, so that a restart destroys the previous MainActivity
     * first.
     */
    private ActivityController<MainActivity> running;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        // Committed before the app starts, so an opened card shows Berlin.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_location_string", "Berlin").commit();
    }

    /** Starts the app: FirstTourActivity signs in and, the welcome tour viewed, opens MainActivity. */
    private MainActivity start() throws Exception {
        if (running != null) {
            running.pause().stop().destroy();
        }
        running = Host.startMain(true);
        MainActivity main = running.get();
        // Five items: a header, three tours and a footer, as the gallery test reads them.
        Host.settle(() -> list(main).getAdapter().getItemCount() == 5 && !PersistInfoHelper.firstLaunch);
        return main;
    }

    private static RecyclerView list(Activity main) {
        return main.findViewById(R.id.wheretogo_view_list);
    }

    /** The list's item at the position, scrolled into view. */
    private static View item(Activity main, int position) throws Exception {
        list(main).scrollToPosition(position);
        // Scrolling only requests a layout; the holder exists once the main looper has run it.
        Host.settle(() -> list(main).findViewHolderForAdapterPosition(position) != null);
        return list(main).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int visibility(View view, int id) {
        return view.findViewById(id).getVisibility();
    }

    /** True when the text view is wide enough for its whole text on one line. */
    private static boolean showsWhole(View view, int id) {
        TextView text = view.findViewById(id);
        // Compares the text's measured width with the room inside the padding; an exact fit
        // counts.
        return text.getPaint().measureText(text.getText().toString())
                <= text.getWidth() - text.getTotalPaddingLeft() - text.getTotalPaddingRight();
    }

    @Test
    public void galleryShowsToursNewestFirstAsCards() throws Exception {
        MainActivity main = start();

        // The latest dialog after start is the loading dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        assertEquals(main.getString(R.string.loading_tours), shadowOf((ProgressDialog) loading).getMessage());
        Host.settle(() -> shadowOf(loading).hasBeenDismissed());
        // Item 0 shows no text; items 1 to 3 are the tours, newest first.
        assertTrue(Host.texts(item(main, 0)).isEmpty());
        String[] titles = new String[3];
        for (int i = 0; i < 3; i++) {
            titles[i] = text(item(main, i + 1), R.id.tour_info_title);
        }
        assertEquals(Arrays.asList("City Square", "Volcano Lake", "River Palace"), Arrays.asList(titles));
        assertEquals(Arrays.asList("A new tour every week"), Host.texts(item(main, 4)));
        View card = item(main, 1);
        assertEquals("Yekaterinburg", text(card, R.id.tour_info_location));
        assertEquals(View.VISIBLE, visibility(card, R.id.gallery_item_tour_new));
        assertEquals(View.INVISIBLE, visibility(card, R.id.gallery_item_tour_watched));
        ImageView image = card.findViewById(R.id.tour_info_preview_image);
        // Each poll advances the looper 200 ms, letting the image load be delivered before its
        // width is checked.
        Host.settle(() -> {
            Host.wait(200);
            return image.getDrawable().getIntrinsicWidth() == 128;
        });
        // The fresh user's ticket count shows 0.
        assertEquals("0", text(main.findViewById(R.id.action_bar), R.id.actionbar_ticket_count));
    }

    @Test
    public void storedToursShowOfflineAndOnServerError() throws Exception {
        start();
        // The dialog from the online start; the later starts must show no new one.
        Dialog loading = ShadowDialog.getLatestDialog();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored for the server-error start.
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);

        // Offline, the list comes from the tours stored by the first start.
        MainActivity main = start();
        assertEquals("Volcano Lake", text(item(main, 2), R.id.tour_info_title));

        shadowOf(cm).setActiveNetworkInfo(mobile);
        // With the network back but the server stopped, the stored tours show again.
        Host.server().stop();
        main = start();
        assertEquals("River Palace", text(item(main, 3), R.id.tour_info_title));
        // The same dialog object means neither the offline start nor the server-error start showed
        // a loading dialog.
        assertSame(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aTourListThatCannotBeStoredStillClosesTheLoadingDialog() throws Exception {
        // The server answers the tour list with success false and no data.
        Host.serveOwn("api.url", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/v1/tour")) {
                Host.reply(exchange, "{\"success\":false}".getBytes());
            } else {
                // Everything else, users included, comes from the tour server.
                Host.passOn(exchange);
            }
        });
        running = Host.startMain(true);
        // Waits for the dialog to appear first, since the reply arrives on another thread.
        Host.settle(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog loading = ShadowDialog.getLatestDialog();
        // If the failed save left the dialog open, settle would fail by timeout here.
        Host.settle(() -> shadowOf(loading).hasBeenDismissed());
    }

    @Test
    public void firstStartWelcomesFourSecondsAfterToursLoad() throws Exception {
        MainActivity main = start();
        View tickets = main.findViewById(R.id.actionbar_ticket_block);
        // On a first start the ticket block stays hidden until the welcome is dismissed.
        assertEquals(View.INVISIBLE, tickets.getVisibility());
        // After 3.5 s there is no welcome yet; 0.6 s more passes 4 s and the welcome is on screen.
        Host.wait(3500);
        assertNull(main.findViewById(R.id.you_lucky_ok_btn));
        Host.wait(600);
        assertTrue(Host.texts(main.getWindow().getDecorView()).contains(main.getString(R.string.you_lucky_message)));
        assertEquals(View.INVISIBLE, tickets.getVisibility());

        main.findViewById(R.id.you_lucky_ok_btn).performClick();
        Host.wait(1000);
        assertNull(main.findViewById(R.id.you_lucky_ok_btn));
        assertEquals(View.VISIBLE, tickets.getVisibility());

        // A second start is no longer a first start: after 5 s the block is shown and no welcome
        // appears.
        main = start();
        Host.wait(5000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.actionbar_ticket_block).getVisibility());
        assertNull(main.findViewById(R.id.you_lucky_ok_btn));
    }

    /** Drags the list to the left as a finger would; true when it scrolled. */
    private static boolean drags(RecyclerView list) {
        // The offset is measured before and after, so any movement counts.
        int before = list.computeHorizontalScrollOffset();
        long t = SystemClock.uptimeMillis();
        // A press at x 200, moves in 20 px steps to x 60, then a release: a 140 px drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        for (int x = 180; x >= 60; x -= 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 100, 0));
        // Stops any fling, so the compared offset is the one the drag left.
        list.stopScroll();
        return list.computeHorizontalScrollOffset() != before;
    }

    @Test
    public void tappedCardExpandsAndASecondTapCollapsesIt() throws Exception {
        MainActivity main = start();
        View card = item(main, 2);
        // Collapsed width, for comparison after the second tap.
        int collapsed = card.getWidth();
        View background = main.findViewById(R.id.tour_info_background_block);

        card.findViewById(R.id.ripple_tour_info).performClick();
        Host.wait(800);
        // Expanded, the card takes the whole screen width.
        assertEquals(main.getResources().getDisplayMetrics().widthPixels, card.getWidth());
        assertEquals(Arrays.asList("Volcano Lake", "Berlin", "Kamchatka", "2 + video", "Buy tickets",
                "A crater lake and a flight over it."), Host.texts(card));
        for (int id : new int[]{R.id.tour_info_from, R.id.tour_info_to, R.id.tour_info_num_of_panoramas,
                R.id.tour_info_description, R.id.tour_open_tour_btn}) {
            assertTrue(showsWhole(card, id));   // the landscape card leaves room beside the image
        }
        assertEquals(View.VISIBLE, background.getVisibility());
        ImageView image = main.findViewById(R.id.tour_info_background);
        Host.settle(() -> {
            Host.wait(200);
            return image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 256;
        });
        assertEquals(View.VISIBLE, main.findViewById(R.id.actionbar_menu).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.toolbar).getVisibility());
        // Opening marks the tour as opened in the database, and after collapsing, the card's new
        // badge is hidden.
        assertTrue(DatabaseHelper.getInstance(main).getToursDao().queryForId(2L).isOpened());
        // The list is locked while a card is open; after collapsing, it drags again.
        assertFalse(drags(list(main)));

        // A tap on the card's layout, not on the ripple, collapses it.
        card.findViewById(R.id.gallery_item_layout).performClick();
        Host.wait(800);
        assertEquals(collapsed, card.getWidth());
        assertEquals(Arrays.asList("Volcano Lake", "Kamchatka"), Host.texts(card));
        assertEquals(View.INVISIBLE, visibility(card, R.id.gallery_item_tour_new));
        assertEquals(View.GONE, background.getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.actionbar_menu).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
        assertTrue(drags(list(main)));
    }

    @Test
    public void backPopsTheScreenOnTopThenClosesTheOpenCardThenLeaves() throws Exception {
        MainActivity main = start();
        item(main, 1).findViewById(R.id.ripple_tour_info).performClick();
        Host.wait(800);
        item(main, 1).findViewById(R.id.tour_open_tour_btn).performClick();
        Host.wait(100);
        assertTrue(main.getFragmentManager().findFragmentByTag("TicketsFragment").isVisible());

        // The first back pops the screen on top; the card left underneath is collapsed, as its
        // texts show.
        main.onBackPressed();
        Host.wait(800);
        assertNull(main.getFragmentManager().findFragmentByTag("TicketsFragment"));
        assertEquals(Arrays.asList("City Square", "Yekaterinburg"), Host.texts(item(main, 1)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());

        View card = item(main, 1);
        int collapsed = card.getWidth();
        card.findViewById(R.id.ripple_tour_info).performClick();
        Host.wait(800);
        main.onBackPressed();
        Host.wait(800);
        assertEquals(collapsed, card.getWidth());
        // Back with an open card only collapses it; the third back finishes the activity.
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void closeButtonCollapsesTheCard() throws Exception {
        MainActivity main = start();
        View card = item(main, 1);
        int collapsed = card.getWidth();
        card.findViewById(R.id.ripple_tour_info).performClick();
        Host.wait(800);
        // The action bar's menu item serves as the close button of an open card.
        main.findViewById(R.id.actionbar_menu).performClick();
        Host.wait(800);
        assertEquals(collapsed, card.getWidth());
        assertEquals(View.GONE, main.findViewById(R.id.tour_info_background_block).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void unlimitedUserSeesInfinityAndTheirToursAsBought() throws Exception {
        // No first-start welcome, so nothing covers the gallery.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_first_start", false).commit();
        // The user is unlimited on the server.
        postUser("unlimed=1");
        start();
        // The user adds Volcano Lake on another device.
        postUser("tour_id=2");

        // The restart signs in again and picks up the tour added on the server.
        MainActivity later = start();
        // Waits until the card's watched badge shows for the tour added on the server.
        Host.settle(() -> visibility(item(later, 2), R.id.gallery_item_tour_watched) == View.VISIBLE);
        View actionBar = later.findViewById(R.id.action_bar);
        // An infinity sign replaces the count, the ticket block is dimmed to half, and its button
        // is disabled.
        assertEquals("\u221e", text(actionBar, R.id.actionbar_ticket_count));
        assertEquals(0.5f, actionBar.findViewById(R.id.actionbar_ticket_block).getAlpha(), 0f);
        assertFalse(actionBar.findViewById(R.id.actionbar_ticket_btn).isEnabled());
        assertEquals(View.INVISIBLE, visibility(item(later, 2), R.id.gallery_item_tour_new));
        // The bought tour offers to open; the other tours offer a ticket.
        assertEquals(later.getString(R.string.open_tour), text(item(later, 2), R.id.tour_open_tour_btn));
        assertEquals(later.getString(R.string.user_one_ticket), text(item(later, 1), R.id.tour_open_tour_btn));
        assertTrue(DatabaseHelper.getInstance(later).getToursDao().queryForId(2L).isBought());
    }

    /** Posts the fields to /v1/user for the app's user (the device has no account). */
    private static void postUser(String fields) throws Exception {
        // The id is the default test user's, since no device account is added in these tests.
        URL url = new URL(Host.server().baseUrl() + "v1/user?id=test.user@example.com");
        HttpURLConnection post = (HttpURLConnection) url.openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write(fields.getBytes());
        // Fails the test unless the server accepted the post.
        assertEquals(200, post.getResponseCode());
    }
}
