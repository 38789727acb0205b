/*
 * Runs the settings screen: it shows the app version, a cache-clearing button labelled with the
 * cache size, a purchase-restore button and a location-change shortcut. The generated injector
 * wires views and clicks, so the handler names must match it. Clearing deletes the cache files and
 * all downloaded-panorama rows in the background, then relabels the button. Restoring shows a
 * blocking dialog and asks the billing helper to restore. If unlimited access must come back, it
 * reports this to the server and stores the returned ticket state. Every end of that path calls
 * dismissProgress.
 */
package com.calrotro.airpanopanorama.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.gms.analytics.HitBuilders;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.calrotro.airpanopanorama.FirstTourActivity;
import com.calrotro.airpanopanorama.MainActivity;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.base.BaseFragment;
import com.calrotro.airpanopanorama.database.DatabaseHelper;
import com.calrotro.airpanopanorama.model.DownloadedPanorama;
import com.calrotro.airpanopanorama.model.ServerSuccessResponse;
import com.calrotro.airpanopanorama.model.User;
import com.calrotro.airpanopanorama.server.ApiException;
import com.calrotro.airpanopanorama.server.service.UserService;
import com.calrotro.airpanopanorama.utils.AnalyticsHelper;
import com.calrotro.airpanopanorama.utils.InternetUtils;
import com.calrotro.airpanopanorama.utils.SettingsUtils;
import com.calrotro.airpanopanorama.utils.billing.BillingHelper;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SettingsFragment extends BaseFragment {
    /**
     * Filled by SettingsFragment$$ViewInjector, not by this class, so these fields must stay
     * non-private.
     */
    @InjectView(R.id.version)
    protected TextView version;

    @InjectView(R.id.clear_cache_button)
    protected Button clearCacheBtn;
    /**
     * Size of the cache directory in megabytes. It is recomputed on every resume and after each
     * clear.
     */
    private float cacheSize;
    private BillingHelper billingHelper;
    private User user;
    /**
     * Shared by the restore flow and dismissProgress. A null value means no restore dialog is
     * showing.
     */
    ProgressDialog pd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionbarTitle = getString(R.string.settings);
        AnalyticsHelper.tracker.setScreenName("Setting");
        AnalyticsHelper.tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // Shows the version name with the version code in brackets, for example "1.2 (7)".
            version.setText(pInfo.versionName + " (" + pInfo.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputing here keeps the label current when the user comes back to the screen.
        initCacheBtn();
    }

    private void initCacheBtn() {
        cacheSize = calculateCacheSize();
        String template = getString(R.string.clear_cache);
        // The resource template takes the float size in megabytes as its one format argument.
        clearCacheBtn.setText(String.format(template, cacheSize));
    }

    @OnClick(R.id.clear_cache_btn)
    protected void onClearCacheClick(View v) {
        // File and database deletion run off the main thread. onPostExecute then runs on the UI
        // thread, so it can update the button.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                deleteFilesFrom(getActivity().getCacheDir());
                // Files are deleted first, and then the records that say which panoramas are
                // downloaded.
                setToursNotDowloaded(getActivity());
                return null;
            }

            //Set downloaded=false for all tours
            private void setToursNotDowloaded(Activity activity) {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(activity);
                try {
                    DeleteBuilder<DownloadedPanorama, Long> deleteBuilder = dbHelper.getDownloadedPanoramaDao().deleteBuilder();
                    // Every row whose id is at least -1 matches, so in practice all
                    // DownloadedPanorama rows are removed and no tour counts as downloaded any
                    // more.
                    deleteBuilder.where().ge("id", "-1");
                    deleteBuilder.delete();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            // Recurses into subdirectories and deletes only regular files, so the directory tree
            // itself stays in place.
            private void deleteFilesFrom(File cacheDir) {
                for (File f : cacheDir.listFiles()) {
                    if (f.isFile())
                        f.delete();
                    else
                        deleteFilesFrom(f);
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Recalculating after deletion shows the size of whatever is left, normally 0.00
                // with a two-decimal template.
                initCacheBtn();
            }
        }.execute();
    }

    @OnClick(R.id.restore_purchases_btn)
    protected void restorePurchasesClickBtn(View v) {
        pd = new ProgressDialog(getActivity());
        pd.setMessage(getString(R.string.restoring_purchases));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // A non-cancelable, indeterminate spinner blocks the screen until some branch of the
        // restore flow calls dismissProgress.
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();

        // The restore can start only after the billing service connects, so it is launched from
        // onConnected. restorePurchase runs in the background, and its Boolean result decides
        // whether the server must be told about unlimited access.
        billingHelper = BillingHelper.createAndStoreNewInstance(getActivity(), new BillingHelper.OnServiceConnectedListener() {
            @Override
            public void onConnected() {
                new AsyncTask<Void, Boolean, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return billingHelper.restorePurchase();
                    }

                    @Override
                    protected void onPostExecute(Boolean needRestoreUnlimitedTickets) {
                        super.onPostExecute(needRestoreUnlimitedTickets);
                        if (needRestoreUnlimitedTickets) {
                            // The progress dialog stays open here; updateUserTickets closes it
                            // when its request finishes.
                            updateUserTickets("buy_unlimited_non_consumable");
                        } else {
                            dismissProgress();
                        }
                    }
                }.execute();
            }
        });
    }

    /**
     * Safe to call more than once, because the dialog is dismissed only while pd is non-null and
     * is then cleared. Several exits of the restore flow rely on this.
     */
    void dismissProgress() {
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }


    @OnClick(R.id.change_location_btn)
    protected void changeLocationClick() {
        Intent i = new Intent(getActivity(), FirstTourActivity.class);
        i.putExtra(SettingsUtils.INTENT_CHANGE_LOCATION, true);
        getActivity().startActivity(i);
    }

    private float calculateCacheSize() {
        long s = folderSize(getActivity().getCacheDir());
        // Converts bytes to megabytes, for example 3,145,728 bytes / 1024 / 1024 = 3.0.
        return s / 1024f / 1024f;
    }

    /**
     * Adds up the lengths of all regular files below the directory, recursively. Directory entries
     * themselves add nothing.
     */
    public static long folderSize(File directory) {
        long length = 0;
        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }


    //Sends the restored purchase to the server and stores the returned ticket state
    private void updateUserTickets(String obj) {
        // Loads the stored user, whose id is needed for the request. When there is none, the
        // method returns without contacting the server.
        try {
            user = DatabaseHelper.getInstance(getActivity()).getUser();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (user == null) {
            return;
        }
        final String sku = obj;
        // The network check and the request run on a new thread. Failures are turned into an empty
        // or placeholder result, and results are delivered on the main thread for the UI updates.
        InternetUtils.isNetworkAvailableObservable(getActivity())
                .subscribeOn(Schedulers.newThread())
                .flatMap(new Func1<Boolean, Observable<ServerSuccessResponse<User>>>() {
                    @Override
                    public Observable<ServerSuccessResponse<User>> call(Boolean isNetworkAvailable) {
                        Observable<ServerSuccessResponse<User>> responseObservable;
                        //Make request if user connected to network
                        if (!isNetworkAvailable) {
                            // flatMap runs on the worker thread, so the dialog work is posted to
                            // the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showNetworkError();
                                    dismissProgress();
                                }
                            });
                            // An empty observable completes without onNext, so nothing is written
                            // locally when offline.
                            responseObservable = Observable.empty();
                        } else {
                            HashMap<String, String> hashMap = new HashMap<String, String>();
                            UserService userService = new UserService(user.getId());
                            try {
                                User currentUsr = DatabaseHelper.getInstance(getActivity()).getUser();
                                int ticketNumberInDB = currentUsr.getTicket();
                                // The ticket count is built by int addition before string
                                // concatenation: with 3 tickets stored, "tickets_5" sends "8" and
                                // "ticket_03" sends "4". The unlimited SKU sends only the
                                // "unlimed" flag. Any other SKU leaves the map empty.
                                switch (sku) {
                                    case "tickets_5":
                                        hashMap.put("ticket", ticketNumberInDB + 5 + "");
                                        break;
                                    case "ticket_03":
                                        hashMap.put("ticket", ticketNumberInDB + 1 + "");
                                        break;
                                    case "buy_unlimited_non_consumable":
                                        hashMap.put("unlimed", "1");
                                        break;
                                }
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            responseObservable = userService.updateUser(hashMap);
                        }
                        return responseObservable;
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
                        // Closes the dialog on any failure. An ApiException whose message contains
                        // "The tour has been already added" becomes an empty response that still
                        // reaches onNext. Every other error ends the stream quietly.
                        dismissProgress();
                        Observable<ServerSuccessResponse<User>> errorResumeNext;
                        if (throwable instanceof ApiException &&
                                ((ApiException) throwable).getError().getData().message.contains("The tour has been already added")) {
                            ServerSuccessResponse<User> collectionServerSuccessResponse = new ServerSuccessResponse<>();
                            //just return an empty response
                            errorResumeNext = Observable.just(collectionServerSuccessResponse);
                        } else {
                            errorResumeNext = Observable.empty();
                        }
                        return errorResumeNext;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ServerSuccessResponse<User>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Reached only if the stream still fails after onErrorResumeNext; it makes
                        // sure the dialog closes.
                        dismissProgress();
                    }

                    @Override
                    public void onNext(ServerSuccessResponse<User> userServerSuccessResponse) {
                        // Copies the server's ticket count into the stored user and saves it with
                        // createOrUpdate, before the in-memory user and the action bar are
                        // updated.
                        User mUser = null;
                        try {
                            mUser = DatabaseHelper.getInstance(getActivity()).getUser();
                            mUser.setTicket(userServerSuccessResponse.getData().getTicket());
                            DatabaseHelper.getInstance(getActivity()).getUserDao().createOrUpdate(mUser);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        // An unlimited flag of 1 shows infinity and marks the in-memory user
                        // unlimited. Otherwise the returned ticket count is shown and stored.
                        if (userServerSuccessResponse.getData().getUnlimited() == 1) {
                            ((MainActivity) getActivity()).getActionBarHolder().setTicketCountInfinity();
                            DatabaseHelper.user.setUnlimed(1);
                        } else {
                            ((MainActivity) getActivity()).getActionBarHolder().
                                    setTicketCountText(userServerSuccessResponse.getData().getTicket() + "");

                            DatabaseHelper.user.setTicket(userServerSuccessResponse.getData().getTicket());
                        }
                        dismissProgress();
                    }
                });
    }

    private void showNetworkError() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error)
                .setMessage(R.string.network_error)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Confirming the error also leaves the screen through the activity's back
                        // handling.
                        getActivity().onBackPressed();
                    }
                })
                .create();
        dialog.show();
    }

}
