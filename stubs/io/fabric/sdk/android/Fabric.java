// Stand-in for Fabric: with() only records that the kits were started; nothing leaves the app.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public final class Fabric {
    private static volatile boolean initialized;

    private Fabric() {}

    public static void with(Context context, Crashlytics... kits) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
