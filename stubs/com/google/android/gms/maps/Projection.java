package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for Google Play services' maps Projection: a snapshot of what the map view shows,
 * worked out in Web Mercator from the camera target and zoom and the view's size. At zoom z the
 * whole world is 256 * 2^z dp wide.
 */
public final class Projection {

    private final VisibleRegion visibleRegion;

    Projection(CameraPosition camera, int widthPx, int heightPx, float density) {
        double worldPx = 256.0 * density * Math.pow(2.0, camera.zoom);
        // The target in world coordinates, both in [0, 1]; y grows southwards.
        double x = (camera.target.longitude + 180.0) / 360.0;
        double sinLat = Math.sin(Math.toRadians(camera.target.latitude));
        double y = 0.5 - Math.log((1.0 + sinLat) / (1.0 - sinLat)) / (4.0 * Math.PI);
        double halfWidth = widthPx / 2.0 / worldPx;
        double halfHeight = heightPx / 2.0 / worldPx;

        double west;
        double east;
        if (halfWidth >= 0.5) {
            west = -180.0;
            east = Math.nextDown(180.0);
        } else {
            west = (x - halfWidth) * 360.0 - 180.0;
            east = (x + halfWidth) * 360.0 - 180.0;
        }
        double north = toLatitude(Math.max(0.0, y - halfHeight));
        double south = toLatitude(Math.min(1.0, y + halfHeight));

        visibleRegion = new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    private static double toLatitude(double y) {
        return 90.0 - Math.toDegrees(2.0 * Math.atan(Math.exp((y - 0.5) * 2.0 * Math.PI)));
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
