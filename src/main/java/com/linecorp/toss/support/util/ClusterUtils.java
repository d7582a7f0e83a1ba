/*
 * Validates coordinates and measures distances between points given in radians on a sphere of
 * fixed radius. fastDistanceMeters uses a flat approximation for close points and hands distant
 * points to the haversine version; toMile converts either result.
 */
package com.linecorp.toss.support.util;

public class ClusterUtils {

    private static final double LATITUDE_MAX  = 90.0;
    private static final double LATITUDE_MIN  = -90.0;
    private static final double LONGITUDE_MAX = 180.0;
    private static final double LONGITUDE_MIN = -180.0;

    private static final double EARTH_RADIUS_METERS = 6.367e6;
    private static final double RAD_PER_DEG = Math.PI / 180.0;

    private ClusterUtils() {}

    public static boolean isValidLocation(double lat, double lng) {
        // Exactly (0,0) is rejected as a missing fix. Double.compare treats -0.0 as different from
        // 0.0, so (-0.0, 0.0) passes this test. NaN fails both range tests below.
        if(Double.compare(lat, 0.0) == 0 && Double.compare(lng, 0.0) == 0) {
            return false;
        }

        boolean validLatitude = false, validLongitude = false;
        validLatitude = (LATITUDE_MIN <= lat) && (lat <= LATITUDE_MAX);
        validLongitude = (LONGITUDE_MIN <= lng) && (lng <= LONGITUDE_MAX);
        return validLatitude && validLongitude;
    }

    public static double fastDistanceMeters(double latRad1, double lngRad1, double latRad2,
                                            double lngRad2) {
        double distance;
        // If either delta exceeds one degree, expressed in radians, the pair goes to the haversine
        // formula.
        if ((Math.abs(latRad1 - latRad2) > RAD_PER_DEG) || (Math.abs(lngRad1 - lngRad2) > RAD_PER_DEG)) {
            distance = accurateDistanceMeters(latRad1, lngRad1, latRad2, lngRad2);
        } else {
            double a = latRad1 - latRad2;
            double b = lngRad1 - lngRad2;
            double cos = Math.cos((latRad1 + latRad2) / 2.0);
            cos *= cos;
            // Equirectangular approximation: the longitude delta is scaled by the cosine of the
            // mean latitude. Example: latitudes 0 and 0.001 rad at the same longitude give 0.001 ×
            // 6.367e6 = 6367 m.
            distance = Math.sqrt(a * a + cos * b * b);
            distance *= EARTH_RADIUS_METERS;
        }
        return distance;
    }

    public static double accurateDistanceMeters(double latRad1, double lngRad1, double latRad2,
                                                double lngRad2) {
        double sinHalfDeltaLat = Math.sin(0.5 * (latRad2 - latRad1));
        double sinHalfDeltaLng = Math.sin(0.5 * (lngRad2 - lngRad1));

        // Haversine formula
        double x = sinHalfDeltaLat * sinHalfDeltaLat
                + sinHalfDeltaLng * sinHalfDeltaLng * Math.cos(latRad1) * Math.cos(latRad2);

        // The max(0, ...) keeps the square root's argument non-negative when rounding pushes x
        // slightly above 1.
        return EARTH_RADIUS_METERS
                * 2.0 * Math.atan2(Math.sqrt(x), Math.sqrt(Math.max(0,1.0-x)));
    }

    public static double toMile(double meter) {
        return (meter / 1609);
    }
}
