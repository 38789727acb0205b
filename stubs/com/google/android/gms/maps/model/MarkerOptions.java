// Stand-in for Google Play services Maps' MarkerOptions: the fluent description of a marker to add
// (icon, anchor, position).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1f;
    /**
     * Defaults to 0,0 here, so a marker whose position was never set still gets added; Google Maps
     * refuses such a marker.
     */
    LatLng position = new LatLng(0, 0);

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
