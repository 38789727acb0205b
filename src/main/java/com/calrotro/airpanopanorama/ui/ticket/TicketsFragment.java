/*
 * Provides the screen where users buy single, five-pack or unlimited tickets. onCreate creates a
 * BillingHelper whose connection callback loads the three product prices off the main thread and
 * then fills the button labels. initLayouts also runs on resume and only acts once prices are
 * loaded and the buttons are bound, so whichever happens last fills the labels. A click logs an
 * analytics event and starts a purchase. When the purchase callback runs, updateUserTickets checks
 * the network, sends the new ticket count or unlimited flag to the server, saves the reply
 * locally, updates the action bar and leaves the screen.
 */
package com.calrotro.airpanopanorama.ui.ticket;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.gms.analytics.HitBuilders;
import com.calrotro.airpanopanorama.MainActivity;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.base.BaseFragment;
import com.calrotro.airpanopanorama.base.event.HideGalleryItemInfoEvent;
import com.calrotro.airpanopanorama.database.DatabaseHelper;
import com.calrotro.airpanopanorama.model.ServerSuccessResponse;
import com.calrotro.airpanopanorama.model.User;
import com.calrotro.airpanopanorama.server.ApiException;
import com.calrotro.airpanopanorama.server.service.UserService;
import com.calrotro.airpanopanorama.utils.AnalyticsHelper;
import com.calrotro.airpanopanorama.utils.InternetUtils;
import com.calrotro.airpanopanorama.utils.billing.BillingHelper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * frag which used by users to buy tickets
 */

public class TicketsFragment extends BaseFragment {


    @InjectView(R.id.buy_one_ticket_btn)
    protected Button oneTicketButton;
    @InjectView(R.id.buy_five_ticket_btn)
    protected Button fiveTicketsButton;
    @InjectView(R.id.buy_unlimited_ticket_btn)
    protected Button unlimitedTicketsButton;
    /**
     * Shared by the price task, initLayouts and the three buy handlers; it is set in onCreate,
     * before any of them can run.
     */
    private BillingHelper billingHelper;

    ProgressDialog pd;

    /**
     * Written on the main thread in onPostExecute and read in initLayouts, so both run on the same
     * thread.
     */
    private boolean ticketsPricesLoaded;
    /**
     * Filled by updateUserTickets from the database; the server pipeline later reads its id. It
     * keeps its previous value if the read fails.
     */
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionbarTitle = getString(R.string.tickets);

        billingHelper = BillingHelper.createAndStoreNewInstance(getActivity(), new BillingHelper.OnServiceConnectedListener() {
            @Override
            public void onConnected() {
                // The three getPrice calls run on a background thread and their results are
                // discarded here. initLayouts asks for the same three ids again on the main
                // thread.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        billingHelper.getPrice("ticket_03");
                        billingHelper.getPrice("tickets_5");
                        billingHelper.getPrice("buy_unlimited_non_consumable");
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // The flag is set before initLayouts so its guard passes. If the buttons
                        // are not bound yet, the later onResume call fills them instead.
                        ticketsPricesLoaded = true;
                        initLayouts();
                    }
                }.execute();

            }
        });

        AnalyticsHelper.tracker.setScreenName("Tickets");
        AnalyticsHelper.tracker.send(new HitBuilders.ScreenViewBuilder()
                .build());
    }


    private void initLayouts() {

        // oneTicketButton stands in for all three bound buttons. Labels change only when both the
        // prices and the views are ready.
        if (ticketsPricesLoaded && oneTicketButton != null) {
            try {
                // Each map's "price" entry is formatted into price_template. A missing price keeps
                // the layout's own text. Any exception, such as a null map, is swallowed, and the
                // buttons after it keep their old text.
                Map<String, String> priceMap = billingHelper.getPrice("ticket_03");
                String template = getString(R.string.price_template);

                if(priceMap.get("price") !=null){
                    oneTicketButton.setText( String.format(template, priceMap.get("price")));
                }

                priceMap = billingHelper.getPrice("tickets_5");
                if(priceMap.get("price") !=null){
                    fiveTicketsButton.setText( String.format(template, priceMap.get("price")));
                }

                priceMap = billingHelper.getPrice("buy_unlimited_non_consumable");
                if(priceMap.get("price") !=null){
                    unlimitedTicketsButton.setText( String.format(template, priceMap.get("price")));
                }

            } catch (Exception e) {

            }
        }
    }

    /**
     * load view layout
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tickets, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the case where prices finished loading while the view was not available.
        initLayouts();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * closes the screen when the gallery item info is hidden
     */
    public void onEvent(HideGalleryItemInfoEvent event) {
        getActivity().onBackPressed();
    }

    /**
     * buy one ticket
     */
    @OnClick(R.id.buy_one_ticket_btn)
    protected void onBuyOneTicketClick() {
        // The event is sent before the purchase starts, whatever the purchase's outcome.
        AnalyticsHelper.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Tickets")
                .setAction("try_to_buy_one_ticket")
                .build());
        // The same product id is handed on to updateUserTickets, whose switch must use these exact
        // strings.
        billingHelper.buyTickets("ticket_03", new Runnable() {
            @Override
            public void run() {
                updateUserTickets("ticket_03");
            }
        });

    }

    /**
     * buy 5 tickets
     */
    @OnClick(R.id.buy_five_ticket_btn)
    protected void onBuyFiveTicketsClick() {
        AnalyticsHelper.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Tickets")
                .setAction("try_to_buy_five_tickets")
                .build());
        billingHelper.buyTickets("tickets_5", new Runnable() {
            @Override
            public void run() {
                updateUserTickets("tickets_5");
            }
        });
    }

    /**
     * buy unlimited tickets
     */
    @OnClick(R.id.buy_unlimited_ticket_btn)
    protected void onBuyUnlimitedTicketsClick() {
        AnalyticsHelper.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Tickets")
                .setAction("try_to_buy_unlimited")
                .build());
        billingHelper.buyTickets("buy_unlimited_non_consumable", new Runnable() {
            @Override
            public void run() {
                updateUserTickets("buy_unlimited_non_consumable");
            }
        });
    }

    /**
     * update user ticket count according the ticket that has been bought
     */
    private void updateUserTickets(String product) {
        try {
            // A failed read leaves the field unchanged, which is null on first use; in that case
            // nothing is sent.
            user = DatabaseHelper.getInstance(getActivity()).getUser();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (user != null) {
            // The network check runs on a new thread. If it reports false, the error dialog is
            // posted to the UI thread and the stream completes empty, so onNext never runs.
            InternetUtils.isNetworkAvailableObservable(getActivity())
                    .subscribeOn(Schedulers.newThread())
                    .flatMap(new Func1<Boolean, Observable<ServerSuccessResponse<User>>>() {
                        @Override
                        public Observable<ServerSuccessResponse<User>> call(Boolean aBoolean) {
                            if (!aBoolean) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showNetworkError();
                                    }
                                });
                                return Observable.empty();
                            } else {
                                HashMap<String, String> fields = new HashMap<String, String>();

                                UserService userService = new UserService(user.getId());
                                try {
                                    // The user is read again to get the current count. For
                                    // example, 3 tickets plus tickets_5 sends "8". Unlimited sends
                                    // "unlimed"="1" without touching ticket. An unknown product or
                                    // a failed read still calls updateUser, with empty fields.
                                    User user = DatabaseHelper.getInstance(getActivity()).getUser();
                                    int ticket = user.getTicket();

                                    switch (product) {
                                        case "buy_unlimited_non_consumable":
                                            fields.put("unlimed", "1");
                                            break;
                                        case "ticket_03":
                                            fields.put("ticket", ticket + 1 + "");
                                            break;
                                        case "tickets_5":
                                            fields.put("ticket", (ticket + 5) + "");
                                            break;
                                    }
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }

                                return userService.updateUser(fields);
                            }
                        }
                    })
                    .doOnNext(new Action1<ServerSuccessResponse<User>>() {
                        @Override
                        public void call(ServerSuccessResponse<User> collectionServerSuccessResponse) {

                        }
                    })
                    .onErrorResumeNext(new Func1<Throwable, Observable<? extends ServerSuccessResponse<User>>>() {
                        @Override
                        public Observable<? extends ServerSuccessResponse<User>> call(Throwable throwable) {
                            // An ApiException whose message contains the quoted text becomes an
                            // empty response passed on as success. Every other error ends the
                            // stream silently, so the subscriber's onError is never reached.
                            if (throwable instanceof ApiException) {
                                if (((ApiException) throwable).getError().getData().message.contains("The tour has been already added")) {
                                    ServerSuccessResponse<User> data = new ServerSuccessResponse<User>();
                                    return Observable.just(data);
                                }
                            }
                            return Observable.empty();
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<ServerSuccessResponse<User>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(ServerSuccessResponse<User> userServerSuccessResponse) {
                            // The ticket count returned by the server, not the locally computed
                            // one, is written to the stored user.
                            try {
                                User user = DatabaseHelper.getInstance(getActivity()).getUser();
                                user.setTicket(userServerSuccessResponse.getData().getTicket());
                                DatabaseHelper.getInstance(getActivity()).getUserDao().createOrUpdate(user);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                            // An unlimited value of 1 shows the infinity marker and sets the flag
                            // on DatabaseHelper.user. Otherwise the server's count is shown and
                            // stored there.
                            if (userServerSuccessResponse.getData().getUnlimited() == 1) {
                                ((MainActivity) getActivity()).getActionBarHolder().setTicketCountInfinity();
                                DatabaseHelper.user.setUnlimed(1);
                            } else {
                                ((MainActivity) getActivity()).getActionBarHolder().setTicketCountText(userServerSuccessResponse.getData().getTicket() + "");
                                DatabaseHelper.user.setTicket(userServerSuccessResponse.getData().getTicket());
                            }


                            // After a successful update the screen closes itself.
                            getActivity().onBackPressed();
                        }
                    });
        }


    }

    /**
     * Pressing OK also leaves the screen, so a missing network ends the flow the same way a
     * successful update does.
     */
    private void showNetworkError() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error)
                .setMessage(R.string.network_error)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getActivity().onBackPressed();
                    }
                })
                .create();
        dialog.show();
    }

}
