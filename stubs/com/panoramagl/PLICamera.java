// Stand-in for PanoramaGL (an OpenGL panorama renderer): the camera of a panorama (angles in
// degrees; pitch up is positive, yaw to the right is positive).
package com.panoramagl;

public interface PLICamera {
    void lookAt(float pitch, float yaw);

    void setFov(float fov);

    void setFovMin(float fovMin);

    void setFovMax(float fovMax);

    void setRotationSensitivity(float sensitivity);

    float getFov();

    float getPitch();

    float getYaw();
}
