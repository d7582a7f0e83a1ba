package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleMap. No tiles are drawn: the map keeps its markers, its
 * camera and its listeners, and works out its projection from the camera and the size of the
 * MapFragment's view. Camera moves report to the camera change listener on the main thread, as
 * the real map does once a move has ended. clickMarker and clickInfoWindow stand for a user's
 * tap, so a test can reach the marker and info-window listeners.
 */
public class GoogleMap {

    /** Zoom levels the camera is kept within. */
    private static final float MIN_ZOOM_LEVEL = 2.0f;
    private static final float MAX_ZOOM_LEVEL = 21.0f;

    private final List<Marker> markers = Collections.synchronizedList(new ArrayList<Marker>());
    private final UiSettings uiSettings = new UiSettings();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile View view;
    private volatile CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0.0, 0.0), MIN_ZOOM_LEVEL);

    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    void setView(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    /**
     * Removes every marker from the map.
     */
    public void clear() {
        markers.clear();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM_LEVEL;
    }

    /**
     * Moves the camera at once (nothing is drawn in between) and tells the camera change listener
     * afterwards on the main thread.
     */
    public void animateCamera(CameraUpdate update) {
        float zoom = Math.max(MIN_ZOOM_LEVEL, Math.min(MAX_ZOOM_LEVEL, update.zoom));
        cameraPosition = CameraPosition.fromLatLngZoom(update.target, zoom);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnCameraChangeListener listener = onCameraChangeListener;
                if (listener != null) {
                    listener.onCameraChange(cameraPosition);
                }
            }
        });
    }

    /**
     * What the view shows now. Before the view is laid out, the screen's size is taken.
     */
    public Projection getProjection() {
        View view = this.view;
        int width = view.getWidth();
        int height = view.getHeight();
        if (width == 0 || height == 0) {
            width = view.getResources().getDisplayMetrics().widthPixels;
            height = view.getResources().getDisplayMetrics().heightPixels;
        }
        return new Projection(cameraPosition, width, height, view.getResources().getDisplayMetrics().density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /**
     * The markers now on the map, in the order they were added (not in the real API; for tests and
     * the start).
     */
    public List<Marker> getMarkers() {
        synchronized (markers) {
            return new ArrayList<Marker>(markers);
        }
    }

    /**
     * A tap on a marker: the marker click listener gets it. Returns whether the listener consumed
     * the tap (not in the real API; for tests and the start).
     */
    public boolean clickMarker(Marker marker) {
        OnMarkerClickListener listener = onMarkerClickListener;
        return listener != null && listener.onMarkerClick(marker);
    }

    /**
     * A tap on a marker's info window: the info window click listener gets it (not in the real
     * API; for tests and the start).
     */
    public void clickInfoWindow(Marker marker) {
        OnInfoWindowClickListener listener = onInfoWindowClickListener;
        if (listener != null) {
            listener.onInfoWindowClick(marker);
        }
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
