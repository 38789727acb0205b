// Stand-in for PanoramaGL (an OpenGL panorama renderer): display size settings the app tunes at
// start; here they are only kept.
package com.panoramagl;

public class PLConstants {
    public static int kMaxDisplaySize = 1024;
    public static int kViewportSize = 1024;
}
