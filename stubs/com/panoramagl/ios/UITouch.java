// Stand-in for PanoramaGL (an OpenGL panorama renderer): one touch point handed to
// PLViewListener.onTouchesEnded (the app reads nothing from it).
package com.panoramagl.ios;

/**
 * Holds no touch position or tap count, unlike PanoramaGL's UITouch.
 */
public class UITouch {
}
