// Stand-in for Panframe (a 360° video player library): a hotspot in a video; this stand-in never
// creates one, so it is only a type.
package com.panframe.android.lib;

public interface PFHotspot {
    void animate();

    Object getTag();
}
