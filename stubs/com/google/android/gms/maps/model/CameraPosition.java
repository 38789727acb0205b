// Stand-in for Google Play services Maps' CameraPosition: reported to GoogleMap.OnCameraChangeListener
// after each camera move; the app reads nothing from it, so it carries nothing.
package com.google.android.gms.maps.model;

public final class CameraPosition {
}
