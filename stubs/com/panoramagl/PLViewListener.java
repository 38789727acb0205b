// Stand-in for PanoramaGL (an OpenGL panorama renderer): callbacks of a panorama view, no-ops
// unless overridden.
package com.panoramagl;

import android.view.MotionEvent;

import com.panoramagl.ios.UITouch;
import com.panoramagl.transitions.PLITransition;

import java.util.List;

public class PLViewListener {

    public void onTouchesEnded(PLIView view, List<UITouch> touches, MotionEvent event) {
    }

    public void onDidEndTransition(PLIView view, PLITransition transition) {
    }
}
