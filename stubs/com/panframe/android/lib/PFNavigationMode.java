// Stand-in for Panframe (a 360° video player library): look around by touch or by device motion.
package com.panframe.android.lib;

public enum PFNavigationMode {
    TOUCH, MOTION
}
