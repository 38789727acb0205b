// Stand-in for PanoramaGL (an OpenGL panorama renderer): a texture a hotspot may carry; here it
// is only a type.
package com.panoramagl;

public interface PLITexture {
}
