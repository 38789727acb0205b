// Stand-in for PanoramaGL (an OpenGL panorama renderer): a cube panorama holding six face images,
// its hotspots and a camera; PLViewFragment shows the face its camera looks at.
package com.panoramagl;

import com.panoramagl.enumerations.PLCubeFaceOrientation;
import com.panoramagl.hotspots.PLHotspot;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

public class PLCubicPanorama {

    private final PLICamera camera = new Camera();
    private final EnumMap<PLCubeFaceOrientation, PLIImage> faces =
            new EnumMap<PLCubeFaceOrientation, PLIImage>(PLCubeFaceOrientation.class);
    private final List<PLHotspot> hotspots = new ArrayList<PLHotspot>();
    private boolean locked;

    public void setImage(PLIImage image, PLCubeFaceOrientation face) {
        faces.put(face, image);
    }

    PLIImage getImage(PLCubeFaceOrientation face) {
        return faces.get(face);
    }

    public PLICamera getCamera() {
        return camera;
    }

    public void addHotspot(PLHotspot hotspot) {
        hotspots.add(hotspot);
    }

    List<PLHotspot> getHotspots() {
        return hotspots;
    }

    public boolean isLocked() {
        return locked;
    }

    void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** Pitch is kept within -90..90, yaw within -180..180, fov within fovMin..fovMax. */
    private static class Camera implements PLICamera {
        private float pitch;
        private float yaw;
        private float fov = 90f;
        private float fovMin = 0f;
        private float fovMax = 180f;

        @Override
        public void lookAt(float pitch, float yaw) {
            this.pitch = Math.max(-90f, Math.min(90f, pitch));
            this.yaw = PLViewFragment.angleDifference(yaw, 0f);
        }

        @Override
        public void setFov(float fov) {
            this.fov = fovMin <= fovMax ? Math.max(fovMin, Math.min(fovMax, fov)) : fov;
        }

        @Override
        public void setFovMin(float fovMin) {
            this.fovMin = fovMin;
        }

        @Override
        public void setFovMax(float fovMax) {
            this.fovMax = fovMax;
        }

        /**
         * The sensitivity is ignored; a drag always turns the camera by one field of view per view
         * width, whereas PanoramaGL scales touch rotation by this value.
         */
        @Override
        public void setRotationSensitivity(float sensitivity) {
        }

        @Override
        public float getFov() {
            return fov;
        }

        @Override
        public float getPitch() {
            return pitch;
        }

        @Override
        public float getYaw() {
            return yaw;
        }
    }
}
