// Stand-in for Google Play services Maps' GoogleMapOptions: the lite-mode flag has no effect (the
// stand-in map draws the same either way).
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    public GoogleMapOptions liteMode(boolean enabled) {
        return this;
    }
}
