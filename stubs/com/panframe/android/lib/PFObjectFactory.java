// Stand-in for Panframe (a 360° video player library): makes the player view and the video asset.
package com.panframe.android.lib;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

public class PFObjectFactory {

    public static PFView view(Activity activity) {
        return new PFView(activity);
    }

    /** An asset for the local file the uri names (file:// or a plain path). */
    public static PFAsset assetFromUri(Context context, Uri uri, PFAssetObserver observer) {
        return new PFAsset(uri, observer);
    }
}
