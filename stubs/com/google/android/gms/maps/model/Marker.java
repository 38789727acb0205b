// Stand-in for Google Play services Maps' Marker: a pin on the stand-in map, shown as an ImageView whose
// tag and content description are the marker id ("m0", "m1", ...). Tapping that view, or showInfoWindow(),
// opens the marker's info window.
package com.google.android.gms.maps.model;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public final class Marker {
    private final String id;
    private final LatLng position;
    private final ImageView view;
    private float anchorU;
    private float anchorV;

    /** Made by GoogleMap.addMarker; the map places the view at the position and handles its taps. */
    public Marker(String id, MarkerOptions options, ImageView view) {
        this.id = id;
        this.position = options.position;
        this.view = view;
        if (options.icon != null) {
            view.setImageBitmap(options.icon.load(view.getContext()));
        }
        view.setTag(id);
        view.setContentDescription(id);
        setAnchor(options.anchorU, options.anchorV);
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setAlpha(float alpha) {
        view.setAlpha(alpha);
    }

    /** The anchor point of the icon (fractions of its size) sits on the position. */
    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        Drawable d = view.getDrawable();
        view.setTranslationX(d == null ? 0 : -anchorU * d.getIntrinsicWidth());
        view.setTranslationY(d == null ? 0 : -anchorV * d.getIntrinsicHeight());
    }

    public void showInfoWindow() {
        view.callOnClick();
    }
}
