// Stand-in for Google Play services Maps' OnMapReadyCallback: MapFragment.getMapAsync hands the map here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
