// Stand-in for Panframe (a 360° video player library): told when a video hotspot is clicked.
package com.panframe.android.lib;

public interface PFHotspotClickListener {
    void onClick(PFHotspot hotspot);
}
