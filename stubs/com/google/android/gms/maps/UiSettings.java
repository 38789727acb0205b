// Stand-in for Google Play services Maps' UiSettings: the stand-in map draws no zoom controls, so
// turning them on or off has no effect.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {}

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
