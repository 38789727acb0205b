// Stand-in for Panframe (a 360° video player library): the player view. It renders no video;
// its view is a black area, and the asset, navigation mode and display mode it is given have no
// effect on it.
package com.panframe.android.lib;

import android.app.Activity;
import android.view.View;

public class PFView {

    private final View view;

    PFView(Activity activity) {
        view = new View(activity);
        view.setBackgroundColor(0xFF000000);
    }

    public void displayAsset(PFAsset asset) {
    }

    public void setNavigationMode(PFNavigationMode navigationMode) {
    }

    public boolean supportsNavigationMode(PFNavigationMode navigationMode) {
        return navigationMode == PFNavigationMode.TOUCH || navigationMode == PFNavigationMode.MOTION;
    }

    public View getView() {
        return view;
    }

    /** 0 is the mono view, 2 side-by-side stereo; neither changes the black view. */
    public void setMode(int mode, float param) {
    }

    public void release() {
    }
}
