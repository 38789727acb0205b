// Stand-in for Google Play services Maps' CameraUpdate: a camera move for GoogleMap.moveCamera/animateCamera
// (a new zoom, and a new target unless it is null).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
