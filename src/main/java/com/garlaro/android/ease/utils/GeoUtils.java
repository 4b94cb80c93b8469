package com.garlaro.android.ease.utils;

public class GeoUtils {

    private GeoUtils() {}

    /**
     * @param lat1 first latitude
     * @param lat2 second latitude
     * @param lon1 first longitude
     * @param lon2 second longitude
     *
     * @return distance in kilometres between two coordinates with latitude/longitude values,
     * computed using haversine formula
     */
    public static double computeEarthDistance(double lat1, double lat2, double lon1, double lon2) {
        double deltaLat = Math.toRadians(lat2 - lat1);
        double deltaLon = Math.toRadians(lon2 - lon1);
        double haversine = Math.sin(deltaLat / 2) * Math.sin(deltaLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(deltaLon / 2) * Math.sin(deltaLon / 2);
        // atan2 keeps the angle accurate for very close and nearly opposite points.
        double centralAngle = 2 * Math.atan2(Math.sqrt(haversine), Math.sqrt(1 - haversine));
        return 6371 * centralAngle;
    }

}
