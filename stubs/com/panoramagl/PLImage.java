// Stand-in for PanoramaGL (an OpenGL panorama renderer): an image that keeps the bitmap it is given.
package com.panoramagl;

import android.graphics.Bitmap;

public class PLImage implements PLIImage {

    private final Bitmap bitmap;

    /** The flag of the real library is not needed here; the bitmap is kept as it is. */
    public PLImage(Bitmap bitmap, boolean flag) {
        this.bitmap = bitmap;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }
}
