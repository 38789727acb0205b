// Stand-in for Google Play services Maps' GoogleMapOptions: only keeps the lite-mode flag (the stand-in map
// draws the same either way).
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    private boolean liteMode;

    public GoogleMapOptions liteMode(boolean enabled) {
        liteMode = enabled;
        return this;
    }
}
