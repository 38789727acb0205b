// Stand-in for Google Play services Maps' GoogleMap: a map drawn inside MapFragment's FrameLayout. Each
// added marker is an ImageView placed by a Web-Mercator projection around the camera target; tapping it
// shows the InfoWindowAdapter's view above it, and tapping that view goes to the OnInfoWindowClickListener.
// A tap elsewhere closes the info window and goes to the OnMapClickListener (with the camera target).
// Camera moves are kept and reported to the OnCameraChangeListener.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GoogleMap {
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final Map<Marker, ImageView> markers = new LinkedHashMap<>();
    private int markersAdded;
    private FrameLayout layout;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoMarker;
    private View infoView;

    GoogleMap() {}

    /** Shows the map (its markers) in the fragment's (new) layout. */
    void attach(FrameLayout layout) {
        this.layout = layout;
        infoView = null;
        layout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                hideInfoWindow();
                if (mapClickListener != null) {
                    // Always the camera target here; Google Maps passes the point that was
                    // actually tapped.
                    mapClickListener.onMapClick(target);
                }
            }
        });
        for (ImageView view : markers.values()) {
            addView(view);
        }
    }

    /** The stand-in map shows no location of its own. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        zoom = update.zoom;
        layout.requestLayout();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(new CameraPosition());
        }
    }

    /** Moves at once, like moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView view = new ImageView(layout.getContext());
        final Marker marker = new Marker("m" + markersAdded++, options, view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Only opens the info window; Google Maps by default also moves the camera to the
                // tapped marker.
                showInfoWindow(marker);
            }
        });
        markers.put(marker, view);
        addView(view);
        return marker;
    }

    /** Removes every marker and the info window; new markers keep getting new ids. */
    public void clear() {
        hideInfoWindow();
        for (ImageView view : markers.values()) {
            view.setOnClickListener(null);
            layout.removeView(view);
        }
        markers.clear();
    }

    private void showInfoWindow(final Marker marker) {
        // With no adapter, or when both adapter methods give null, no window opens; Google Maps
        // would then show its default window with the marker's title and snippet.
        if (infoWindowAdapter == null) {
            return;
        }
        View view = infoWindowAdapter.getInfoWindow(marker);
        if (view == null) {
            view = infoWindowAdapter.getInfoContents(marker);
        }
        if (view == null) {
            return;
        }
        hideInfoWindow();
        // The adapter's view stays live here, so its own child views can take taps; Google Maps
        // draws the info window as a still image.
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        infoMarker = marker;
        infoView = view;
        addView(view);
    }

    private void hideInfoWindow() {
        if (infoView != null) {
            layout.removeView(infoView);
            infoView = null;
        }
    }

    private void addView(View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        layout.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Called from the layout's onLayout: puts markers at their projected points, the info window above its marker. */
    void placeViews(int width, int height) {
        for (Map.Entry<Marker, ImageView> e : markers.entrySet()) {
            place(e.getValue(), e.getKey().getPosition(), width, height, 0, 0);
        }
        if (infoView != null) {
            ImageView pin = markers.get(infoMarker);
            int top = (int) pin.getTranslationY();
            place(infoView, infoMarker.getPosition(), width, height,
                    infoView.getMeasuredWidth() / 2, infoView.getMeasuredHeight() - top);
        }
    }

    private void place(View view, LatLng point, int width, int height, int shiftX, int shiftY) {
        double scale = 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
        double dx = ((point.longitude - target.longitude + 540) % 360 - 180) / 360;
        double dy = mercatorY(point.latitude) - mercatorY(target.latitude);
        int x = (int) Math.max(-1e6, Math.min(1e6, width / 2 + dx * scale)) - shiftX;
        int y = (int) Math.max(-1e6, Math.min(1e6, height / 2 + dy * scale)) - shiftY;
        view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
    }

    /** 0 at the top of the world, 1 at the bottom. */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
