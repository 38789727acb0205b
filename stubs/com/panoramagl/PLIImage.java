// Stand-in for PanoramaGL (an OpenGL panorama renderer): an image for a cube face or a hotspot.
package com.panoramagl;

import android.graphics.Bitmap;

public interface PLIImage {
    Bitmap getBitmap();
}
