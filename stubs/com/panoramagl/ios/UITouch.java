// Stand-in for PanoramaGL (an OpenGL panorama renderer): one touch point handed to
// PLViewListener.onTouchesEnded.
package com.panoramagl.ios;

public class UITouch {

    public final float x;
    public final float y;

    public UITouch(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
