// Stand-in for PanoramaGL (an OpenGL panorama renderer): a blend transition; here the new
// panorama is shown at once, so the duration is only kept.
package com.panoramagl.transitions;

public class PLTransitionBlend implements PLITransition {

    private final float duration;

    public PLTransitionBlend(float duration) {
        this.duration = duration;
    }
}
