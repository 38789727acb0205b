// Stand-in for PanoramaGL (an OpenGL panorama renderer): a blend transition; here the new
// panorama is shown at once, so the duration is not used.
package com.panoramagl.transitions;

public class PLTransitionBlend implements PLITransition {

    public PLTransitionBlend(float duration) {
    }
}
