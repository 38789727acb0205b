// Stand-in for PanoramaGL (an OpenGL panorama renderer): the view type its listener callbacks name.
package com.panoramagl;

public interface PLIView {
}
