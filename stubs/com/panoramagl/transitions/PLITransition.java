// Stand-in for PanoramaGL (an OpenGL panorama renderer): a transition between two panoramas.
package com.panoramagl.transitions;

public interface PLITransition {
}
