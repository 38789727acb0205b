// Stand-in for PanoramaGL (an OpenGL panorama renderer): instead of rendering, the fragment shows
// the cube face its camera looks at in an ImageView, turns the camera with drags and with the
// rotation-vector sensor, passes taps to the hotspots in view, keeps a slave view in step and
// reports the end of a transition to its listener.
package com.panoramagl;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.panoramagl.enumerations.PLCubeFaceOrientation;
import com.panoramagl.hotspots.PLHotspot;
import com.panoramagl.ios.UITouch;
import com.panoramagl.transitions.PLITransition;

import java.util.ArrayList;
import java.util.List;

public class PLViewFragment extends Fragment implements PLIView {

    public Bitmap icon;
    public Bitmap icon0;
    public Bitmap icon1;
    public Bitmap icon2;
    public Bitmap icon3;
    protected boolean gyroFirstCoords;
    protected boolean mIsValidForSensorialRotation;
    /** The camera pitch while sensor rotation runs. */
    protected float loadingPitch;
    /** Yaw the sensor rotation starts from, in radians, negated (-yaw * pi / 180). */
    public float initialGyroscopeRotationX;
    public float initialGyroscopeRotationY;
    public float initialGyroscopeRotationZ;
    public float mGyroscopeRotationZ;
    protected int hotspotWidth;
    /** While touch is disabled, taps still reach the hotspots when this is set. */
    public boolean allowGyroTap;
    public boolean stereo;
    public View plViewHotSpotLocator;

    private final Handler handler = new Handler(Looper.getMainLooper());
    // An empty panorama until the first transition, so getPanorama() and getCamera() never give null.
    private PLCubicPanorama panorama = new PLCubicPanorama();
    private PLViewListener listener;
    private PLViewFragment slave;
    private boolean slaveInStep;
    private boolean locked;
    private boolean touchDisabled;
    private ImageView faceView;

    private float downX, downY, lastX, lastY;
    private boolean dragging;

    private SensorManager sensorManager;
    // Sensor reading and camera angles (degrees) taken when gyroFirstCoords was false.
    private float refAzimuth, refRoll, baseYaw, basePitch;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            onRotation(event.values);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        FrameLayout view = new FrameLayout(context);
        view.setBackgroundColor(0xFF000000);
        faceView = new ImageView(context);
        faceView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.addView(faceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A dot in the middle of the view marking where a gyro tap points.
        plViewHotSpotLocator = new View(context);
        plViewHotSpotLocator.setBackgroundColor(0xC0FFFFFF);
        int size = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.addView(plViewHotSpotLocator, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        plViewHotSpotLocator.setVisibility(View.GONE);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(v, event);
            }
        });
        showFace();
        return onContentViewCreated(view);
    }

    /** Called with the content view once it is built; the returned view is the fragment's view. */
    protected View onContentViewCreated(View contentView) {
        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSensorialRotation();
        handler.removeCallbacksAndMessages(null);
    }

    // ---------------------------------------------------------------------------------------
    // Touch

    private boolean handleTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Only one-finger drags and taps are handled, with no pinch zoom as in PanoramaGL, so the
        // fov changes only through setFov.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                if (Math.abs(x - downX) > slop || Math.abs(y - downY) > slop) dragging = true;
                if (dragging && !touchDisabled && !isLocked()) {
                    // Dragging by the view's width turns the camera by one field of view.
                    int width = v.getWidth() > 0 ? v.getWidth() : v.getResources().getDisplayMetrics().widthPixels;
                    PLICamera camera = getCamera();
                    float degreesPerPixel = camera.getFov() / width;
                    camera.lookAt(camera.getPitch() + (y - lastY) * degreesPerPixel,
                            camera.getYaw() - (x - lastX) * degreesPerPixel);
                    cameraMoved();
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getActionMasked() == MotionEvent.ACTION_UP && !dragging) tap();
                if (listener != null) {
                    List<UITouch> touches = new ArrayList<UITouch>();
                    touches.add(new UITouch());
                    listener.onTouchesEnded(this, touches, event);
                }
                break;
        }
        return true;
    }

    /** Offers a tap to the hotspots in view until one handles it. */
    private void tap() {
        if (isLocked() || (touchDisabled && !allowGyroTap)) return;
        PLICamera camera = getCamera();
        float half = camera.getFov() / 2;
        for (PLHotspot hotspot : new ArrayList<PLHotspot>(panorama.getHotspots())) {
            if (!hotspot.isCollisionEnabled()) continue;
            // A hotspot counts as hit when it lies within half the fov of the view centre,
            // wherever the tap landed, rather than at the tapped point as in PanoramaGL.
            if (Math.abs(angleDifference(hotspot.getAth(), camera.getYaw())) <= half
                    && Math.abs(hotspot.getAtv() - camera.getPitch()) <= half
                    && hotspot.touchDown(this)) {
                break;
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sensor rotation

    public boolean startSensorialRotation() {
        mIsValidForSensorialRotation = true;
        gyroFirstCoords = false;
        loadingPitch = getCamera().getPitch();
        Activity activity = getActivity();
        if (activity == null) return false;
        if (sensorManager == null) sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(sensorListener);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        return sensor != null && sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public boolean stopSensorialRotation() {
        boolean wasRunning = mIsValidForSensorialRotation;
        mIsValidForSensorialRotation = false;
        if (sensorManager != null) sensorManager.unregisterListener(sensorListener);
        return wasRunning;
    }

    /** The next sensor reading becomes the reference again, starting from initialGyroscopeRotationX. */
    public void updateInitialSensorialRotation() {
        gyroFirstCoords = false;
    }

    public void setGyroFirstCoords(boolean gyroFirstCoords) {
        this.gyroFirstCoords = gyroFirstCoords;
    }

    /** Turns the camera by how far the device has turned (azimuth → yaw, roll → pitch) since the reference reading. */
    private void onRotation(float[] rotationVector) {
        if (!mIsValidForSensorialRotation || isLocked()) return;
        float[] matrix = new float[9];
        float[] orientation = new float[3];
        SensorManager.getRotationMatrixFromVector(matrix, rotationVector);
        SensorManager.getOrientation(matrix, orientation);
        float azimuth = (float) Math.toDegrees(orientation[0]);
        float roll = (float) Math.toDegrees(orientation[2]);
        PLICamera camera = getCamera();
        if (!gyroFirstCoords) {
            refAzimuth = azimuth;
            refRoll = roll;
            baseYaw = (float) Math.toDegrees(-initialGyroscopeRotationX);
            basePitch = camera.getPitch();
            gyroFirstCoords = true;
        }
        camera.lookAt(basePitch + angleDifference(roll, refRoll), baseYaw + angleDifference(azimuth, refAzimuth));
        loadingPitch = camera.getPitch();
        cameraMoved();
    }

    // ---------------------------------------------------------------------------------------
    // Panorama, camera and slave

    public boolean startTransition(final PLITransition transition, PLCubicPanorama newPanorama) {
        if (newPanorama == null) return false;
        newPanorama.setLocked(locked);
        panorama = newPanorama;
        showFace();
        // The new panorama shows at once and the end is reported on the next main-loop turn;
        // PanoramaGL first runs the transition's animation.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onDidEndTransition(PLViewFragment.this, transition);
            }
        });
        return true;
    }

    public PLCubicPanorama getPanorama() {
        return panorama;
    }

    public PLICamera getCamera() {
        return panorama.getCamera();
    }

    /** Shows the face the camera now looks at and brings the slave's camera in step. */
    public void updateCamera() {
        cameraMoved();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        panorama.setLocked(locked);
    }

    public void setListener(PLViewListener listener) {
        this.listener = listener;
    }

    public void setTouchDisabled(boolean touchDisabled) {
        this.touchDisabled = touchDisabled;
    }

    /** While inStep is set, every move of this camera is copied to the slave's camera. */
    public void setSlaveFragment(PLViewFragment slave, boolean inStep) {
        this.slave = slave;
        this.slaveInStep = inStep;
    }

    public PLViewFragment getSlaveFragment() {
        return slave;
    }

    private void cameraMoved() {
        showFace();
        if (slave != null && slaveInStep && slave != this) {
            PLICamera camera = getCamera();
            PLICamera slaveCamera = slave.getCamera();
            slaveCamera.lookAt(camera.getPitch(), camera.getYaw());
            slaveCamera.setFov(camera.getFov());
            slave.showFace();
        }
    }

    private void showFace() {
        if (faceView == null) return;
        PLIImage image = panorama.getImage(faceInView(getCamera()));
        faceView.setImageBitmap(image != null ? image.getBitmap() : null);
    }

    /** Up above 45°, down below -45°, else front, right, back or left by the yaw's quadrant. */
    private static PLCubeFaceOrientation faceInView(PLICamera camera) {
        float pitch = camera.getPitch();
        float yaw = camera.getYaw();
        if (pitch > 45) return PLCubeFaceOrientation.PLCubeFaceOrientationUp;
        if (pitch < -45) return PLCubeFaceOrientation.PLCubeFaceOrientationDown;
        if (yaw >= -45 && yaw <= 45) return PLCubeFaceOrientation.PLCubeFaceOrientationFront;
        if (yaw > 45 && yaw <= 135) return PLCubeFaceOrientation.PLCubeFaceOrientationRight;
        if (yaw < -45 && yaw >= -135) return PLCubeFaceOrientation.PLCubeFaceOrientationLeft;
        return PLCubeFaceOrientation.PLCubeFaceOrientationBack;
    }

    /** a - b wrapped into -180..180 degrees. */
    static float angleDifference(float a, float b) {
        float d = (a - b) % 360f;
        if (d > 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    private boolean isLocked() {
        return locked || panorama.isLocked();
    }

    // ---------------------------------------------------------------------------------------
    // Settings of the real renderer that have no effect here.

    public void setAccelerometerLeftRightEnabled(boolean enabled) {
    }

    public void setAccelerometerInterval(float interval) {
    }

    public void setAccelerometerSensitivity(float sensitivity) {
    }

    public void setInertiaEnabled(boolean enabled) {
    }

    public void setValidForInertia(boolean valid) {
    }

    public void setInertiaInterval(float interval) {
    }
}
