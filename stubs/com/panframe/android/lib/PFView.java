// Stand-in for Panframe (a 360° video player library): the player view. It renders no video;
// its view is a black area, and it keeps the asset, navigation mode and display mode it is given.
package com.panframe.android.lib;

import android.app.Activity;
import android.view.View;

public class PFView {

    private final View view;
    private PFAsset asset;
    private PFNavigationMode navigationMode = PFNavigationMode.TOUCH;
    private int mode;

    PFView(Activity activity) {
        view = new View(activity);
        view.setBackgroundColor(0xFF000000);
    }

    public void displayAsset(PFAsset asset) {
        this.asset = asset;
    }

    public void setNavigationMode(PFNavigationMode navigationMode) {
        this.navigationMode = navigationMode;
    }

    public boolean supportsNavigationMode(PFNavigationMode navigationMode) {
        return navigationMode == PFNavigationMode.TOUCH || navigationMode == PFNavigationMode.MOTION;
    }

    public View getView() {
        return view;
    }

    /** 0 is the mono view, 2 side-by-side stereo; the parameter is not used here. */
    public void setMode(int mode, float param) {
        this.mode = mode;
    }

    public void release() {
        asset = null;
    }
}
