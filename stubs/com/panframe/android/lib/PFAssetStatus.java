// Stand-in for Panframe (a 360° video player library): the states a video asset reports.
package com.panframe.android.lib;

public enum PFAssetStatus {
    LOADED, DOWNLOADING, DOWNLOADED, DOWNLOADCANCELLED, PLAYING, PAUSED, STOPPED, COMPLETE, ERROR
}
