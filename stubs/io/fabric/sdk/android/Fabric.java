// Stand-in for Fabric: with() starts no kits, so nothing leaves the app.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public final class Fabric {
    private Fabric() {}

    /**
     * Returns nothing here, unlike Fabric, whose with() returns the Fabric instance.
     */
    public static void with(Context context, Crashlytics... kits) {
    }
}
