/*
 * Runs MainActivity under Robolectric through buying tickets: each test opens the Tickets screen
 * from the action bar's ticket block or a gallery card, taps a price button, and plays the store's
 * purchase result back into the activity. The outcome is then read in up to four places: the
 * user's "ticket" or "unlimed" field on Host.server, the local user row, the action bar's count,
 * and the SKUs Host.store still owns, which shows whether the app consumed a purchase. A SKU must
 * be passed to Host.store.setPaid before its button is tapped, or the store refuses the sale.
 * Every test waits for the app's asynchronous work through Host.settle with a condition.
 */
package com.calrotro.airpanopanorama.ui.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.calrotro.airpanopanorama.Host;
import com.calrotro.airpanopanorama.MainActivity;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.database.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J19 tickets and J20 purchases on resume, against the tour server and the store stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {

    private static final String USER = "test.user@example.com";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        // Not the first start: the ticket block shows.
        controller = Host.startMain(false);
        activity = controller.get();
        // The first card is laid out after the left spacer.
        Host.settle(() -> gallery().getChildCount() > 1
                && gallery().getChildAt(1).findViewById(R.id.tour_open_tour_btn) != null);
    }

    /**
     * The gallery list; child 0 is the left spacer, so the first tour card is child 1.
     */
    private RecyclerView gallery() {
        return (RecyclerView) activity.findViewById(R.id.wheretogo_view_list);
    }

    /**
     * Null whenever the Tickets screen is not in the fragment manager, which the tests take as the
     * sign that it has closed.
     */
    private TicketsFragment tickets() {
        return (TicketsFragment) activity.getFragmentManager().findFragmentByTag("TicketsFragment");
    }

    /** Taps the action bar's ticket block and waits for the store's prices. */
    private TicketsFragment openTickets() throws Exception {
        activity.getActionBarHolder().ticketBlock.performClick();
        // Prices reach the buttons only after the store's getSkuDetails answer, so a "$" in the
        // one-ticket label shows the screen is ready to be tapped.
        Host.settle(() -> tickets() != null && tickets().oneTicketButton != null
                && tickets().oneTicketButton.getText().toString().contains("$"));
        return tickets();
    }

    /** What the store hands back to the activity after its purchase page. */
    private void storeReturns() {
        // Request code 1002 with RESULT_OK and the store's data for its last sale; purchaseResult
        // throws if nothing was sold, so a SKU must have been set paid and its button tapped
        // first.
        shadowOf(activity).callOnActivityResult(1002, Activity.RESULT_OK, Host.store.purchaseResult());
    }

    /**
     * SKUs the store still owns: a consumed purchase drops out of this list, while the unlimited
     * one stays.
     */
    private List<String> owned() throws Exception {
        return Host.store.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    private int serverTickets() {
        return Host.server().user(USER).path("ticket").asInt();
    }

    private String shownCount() {
        return activity.getActionBarHolder().getTicketCount().getText().toString();
    }

    @Test
    public void buysFiveTicketsFromTheActionBar() throws Exception {
        TicketsFragment screen = openTickets();
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
        String template = activity.getString(R.string.price_template);
        assertEquals(Arrays.asList(String.format(template, "$0.99"), String.format(template, "$3.99"),
                String.format(template, "$9.99")), Arrays.asList(screen.oneTicketButton.getText().toString(),
                screen.fiveTicketsButton.getText().toString(), screen.unlimitedTicketsButton.getText().toString()));

        // Marked paid before the tap; otherwise getBuyIntent answers code 1 and no purchase page
        // starts.
        Host.store.setPaid("tickets_5");
        screen.fiveTicketsButton.performClick();
        // The app launched the BUY_INTENT that the store returned.
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        storeReturns();
        Host.settle(() -> tickets() == null && "5".equals(shownCount()));

        // The same 5 on the server and in the local user row, and an empty owned list: the five
        // tickets were counted and the purchase consumed.
        assertEquals(5, serverTickets());
        assertEquals(5, (int) DatabaseHelper.getInstance(activity).getUserDao().queryForAll().get(0).getTicket());
        assertEquals(Collections.emptyList(), owned());
    }

    @Test
    public void refusedPurchasesChangeNothing() throws Exception {
        TicketsFragment screen = openTickets();
        // No SKU is paid, so each of the three taps gets code 1 from the store.
        screen.oneTicketButton.performClick();
        screen.fiveTicketsButton.performClick();
        screen.unlimitedTicketsButton.performClick();
        Host.settle(() -> true);

        // No intent sender was started and the screen stayed open, with 0 tickets on the server
        // and in the action bar.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertEquals(screen, tickets());
        assertEquals(0, serverTickets());
        assertEquals("0", shownCount());
    }

    @Test
    public void closeButtonClosesTheScreenAndTheBlockOpensItAgain() throws Exception {
        openTickets();
        Host.wait(1000);
        activity.getActionBarHolder().getHomeButton().performClick();
        Host.settle(() -> tickets() == null);

        assertNotNull(openTickets());
    }

    @Test
    public void offlinePurchaseShowsTheNetworkError() throws Exception {
        TicketsFragment screen = openTickets();
        // With no active network the store still sells ticket_03, but the app cannot reach the
        // server, which keeps 0 tickets.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Host.store.setPaid("ticket_03");
        screen.oneTicketButton.performClick();
        storeReturns();
        String error = activity.getString(R.string.network_error);
        Host.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && error.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals(0, serverTickets());

        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle(() -> tickets() == null);
    }

    @Test
    public void unlimitedBoughtFromACardShowsInfinityAndNoMoreTicketsScreen() throws Exception {
        // Tapping the first tour card expands it, so that its button shows.
        View card = gallery().getChildAt(1);
        card.performClick();
        Host.wait(1000);
        Button cardButton = (Button) card.findViewById(R.id.tour_open_tour_btn);
        // Without a ticket the card's button reads buy_tickets and opens the Tickets screen.
        assertEquals(activity.getString(R.string.buy_tickets), cardButton.getText().toString());
        cardButton.performClick();
        Host.settle(() -> tickets() != null && tickets().unlimitedTicketsButton != null);

        Host.store.setPaid("buy_unlimited_non_consumable");
        tickets().unlimitedTicketsButton.performClick();
        storeReturns();
        Host.settle(() -> tickets() == null && "\u221e".equals(shownCount()));
        assertEquals(1, Host.server().user(USER).path("unlimed").asInt());
        // The unlimited SKU stays owned: unlike the ticket purchases, it is not consumed.
        assertEquals(Collections.singletonList("buy_unlimited_non_consumable"), owned());

        // For an unlimited user the ticket block no longer opens the Tickets screen.
        activity.getActionBarHolder().ticketBlock.performClick();
        Host.settle(() -> true);
        assertNull(tickets());
    }

    @Test
    public void resumeAndPurchasesUpdatedAddOwnedTicketsOnce() throws Exception {
        // Both SKUs can be sold from the start; ticket_03 can be sold again once its first
        // purchase has been consumed.
        Host.store.setPaid("ticket_03");
        Host.store.setPaid("tickets_5");
        openTickets().oneTicketButton.performClick();
        storeReturns();
        Host.settle(() -> tickets() == null && serverTickets() == 1);

        // The store sells five tickets, but its result never reaches the app.
        openTickets().fiveTicketsButton.performClick();
        // On resume the app finds tickets_5 among the store's owned purchases, counts it once (1 +
        // 5 = 6) and consumes it.
        controller.pause().resume();
        // The ticket counted and consumed above is not counted again (that would give 7).
        Host.settle(() -> serverTickets() == 6 && "6".equals(shownCount()) && owned().isEmpty());

        // The Tickets screen is still open after the resume. This sale also gets no result, so the
        // PURCHASES_UPDATED broadcast alone must lead the app to count it: 6 + 1 = 7.
        tickets().oneTicketButton.performClick();
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Host.settle(() -> serverTickets() == 7 && "7".equals(shownCount()) && owned().isEmpty());
    }

    @Test
    public void ownedUnlimitedOnResumeMakesTheUserUnlimited() throws Exception {
        Host.store.setPaid("buy_unlimited_non_consumable");
        Host.store.setPaid("ticket_03");
        TicketsFragment screen = openTickets();
        // Both sales stay owned, and no result reaches the app. On resume the unlimited purchase
        // makes the user unlimited and ticket_03 is consumed, which leaves only the unlimited SKU
        // owned.
        screen.unlimitedTicketsButton.performClick();
        screen.oneTicketButton.performClick();
        controller.pause().resume();

        Host.settle(() -> Host.server().user(USER).path("unlimed").asInt() == 1
                && "\u221e".equals(shownCount()) && owned().size() == 1);
        assertEquals(Collections.singletonList("buy_unlimited_non_consumable"), owned());
    }
}
