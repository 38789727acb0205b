// Stand-in for Google Play services Maps' UiSettings: keeps whether the zoom controls are on.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControls = true;

    UiSettings() {}

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }
}
