// Stand-in for Panframe (a 360° video player library): receives a video asset's status changes.
package com.panframe.android.lib;

public interface PFAssetObserver {
    void onStatusMessage(PFAsset asset, PFAssetStatus status);
}
