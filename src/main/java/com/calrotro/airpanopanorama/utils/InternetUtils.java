/*
 * Wraps the connectivity check for RxJava. The Callable runs anew on every subscription, on
 * whatever scheduler the subscriber chooses, so each subscriber gets the state at the moment it
 * subscribed.
 */
package com.calrotro.airpanopanorama.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.Callable;

import rx.Observable;

public class InternetUtils {

    /**
     * Emits whether the active network is connected, checked when subscribed.
     */
    public static Observable<Boolean> isNetworkAvailableObservable(final Context context) {
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ConnectivityManager manager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                // No active network gives null, which counts as offline.
                return info != null && info.isConnected();
            }
        });
    }
}
