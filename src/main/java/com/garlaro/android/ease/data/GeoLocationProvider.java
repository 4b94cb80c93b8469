/*
 * Supplies the device location in two ways. getCurrentLocation registers one listener with the GPS
 * and network providers and blocks the calling thread until a location better than the configured
 * accuracy arrives, both providers drop out, another thread cancels through
 * cancelLocationObtaining, or the time limit passes. The static helpers instead read the newest
 * last known fix. A single instance holds the map from cancellation tags to each waiting call's
 * semaphore, which is how a cancel from another thread reaches a blocked call. Missing location
 * permission is logged and reported, not thrown.
 */
package com.garlaro.android.ease.data;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.garlaro.android.ease.data.fabric.GeoPosition;
import com.evtevex.android.crashlytics.SCCrashlytics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import pl.mobiparking.R;

public final class GeoLocationProvider {
    
    /**
     * Semaphore of each running getCurrentLocation call that was given a tag; the entry is removed
     * again when the call returns.
     */
    private Map<String, Semaphore> mWorkingSemaphores;
    
    private static GeoLocationProvider sInstance;
    
    /**
     * Creates the instance lazily on first call and returns the same one afterwards.
     */
    public static GeoLocationProvider getInstance() {
        if (sInstance == null) {
            sInstance = new GeoLocationProvider();
        }
        return sInstance;
    }

    private GeoLocationProvider() {
        mWorkingSemaphores = new HashMap<String, Semaphore>();
    }

    /**
     * Blocks until an accurate enough location arrives, both providers are disabled,
     * the waiting is cancelled or the maximum waiting time passes. Location updates are
     * delivered on the main looper.
     * 
     * @param context
     * @param cancellationTag tag that can be passed to cancelLocationObtaining, may be <tt>null</tt>
     * @return the accurate location obtained, or <tt>null</tt> if none was obtained
     */
    public Location getCurrentLocation(Context context, final String cancellationTag) {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // The resource value is in seconds and is converted to milliseconds, e.g. 5 becomes 5000.
        final long minTime = context.getResources().getInteger(R.integer.LOCATION_PROVIDER_UPDATES_MIN_TIME_SECONDS) * 1000;
        final float minDistance = context.getResources().getInteger(R.integer.LOCATION_PROVIDER_UPDATES_MIN_DISTANCE_METERS);
        /**
         * When we reach this accuracy, we assume the measurement is good.
         * When we feel that is good - there's no sense to wait longer.
         */
        final float minAllowedAccuracy = context.getResources().getInteger(R.integer.LOCATION_PROVIDER_MIN_ALLOWED_ACCURACY_METERES);
        final int maxWaitingSeconds = context.getResources().getInteger(R.integer.LOCATION_PROVIDER_MAX_WAITING_TIME_SECONDS);
        // One-element array so the anonymous listener can store the accepted location in a final
        // local.
        final Location[] bestLocation = new Location[1];
        // The permit count acts as a tally: the wait below needs 2 permits. An accurate fix or a
        // cancel adds 2 at once, and each provider that is disabled or cannot be registered adds
        // 1.
        final Semaphore semaphore = new Semaphore(2);
        if (cancellationTag != null) {
            mWorkingSemaphores.put(cancellationTag, semaphore);
        }
        LocationListener locationListener = new LocationListener() {
            @Override
            public synchronized void onLocationChanged(Location location) {
                // Only a fix strictly below the accuracy limit is kept; later accurate fixes
                // overwrite it until updates are removed.
                if (location.getAccuracy() < minAllowedAccuracy) {
                    bestLocation[0] = location;
                    semaphore.release(2);
                }
            }

            @Override
            public synchronized void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public synchronized void onProviderEnabled(String provider) {
                // A provider turning back on takes back one permit it may have added when
                // disabled, but never drops the count below 0.
                if (semaphore.availablePermits() > 0) {
                    semaphore.tryAcquire(1);
                }
            }

            @Override
            public synchronized void onProviderDisabled(String provider) {
                semaphore.release(1);
            }
        };
        // set to 0 on start, so after registering all possible providers it will
        // be possbile
        // to check if both providers has been already disabled
        semaphore.acquireUninterruptibly(2);
        
        try {
             locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance,
                locationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.d(GeoLocationProvider.class.getCanonicalName(), "Brak uprwanie\u0144 lokalizacji");
            SCCrashlytics.logException(e);
            // Without permission this provider counts as unavailable, as if it were disabled.
            semaphore.release(1);
        }

        try {
             locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance,
                locationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.d(GeoLocationProvider.class.getCanonicalName(), "Brak uprwanie\u0144 lokalizacji");
            SCCrashlytics.logException(e);
            semaphore.release(1);
        }
        try {
            // Waits up to the configured seconds for 2 permits. The result is not checked, so
            // timeout, cancel, interruption and success all continue to cleanup, and the outcome
            // is read from bestLocation.
            semaphore.tryAcquire(2, maxWaitingSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }

        try {
             // Updates are removed on every path so the listener does not outlive the call.
             locationManager.removeUpdates(locationListener);
        } catch (SecurityException e) {
            Log.d(GeoLocationProvider.class.getCanonicalName(), "Brak uprwanie\u0144 lokalizacji");
            SCCrashlytics.logException(e);
        }
        if (cancellationTag != null) {
            mWorkingSemaphores.remove(cancellationTag);
        }
        // Null unless an accurate fix arrived before the wait ended.
        return bestLocation[0];
    }
    
    /**
     * Adds 2 permits to the tagged call's semaphore, ending its wait; an unknown or finished tag
     * does nothing.
     */
    public void cancelLocationObtaining(String tag) {
        Semaphore semaphore = mWorkingSemaphores.get(tag);
        if (semaphore != null) {
            semaphore.release(2);
        }
    }
    
    /**
     * Prefers the more recent of the two providers' last known fixes by getTime, choosing the
     * network one on a tie. Returns null if neither has a fix or permission is missing.
     */
    public static Location getLastLocation(Context context) {
        Location locationNetwork = null;
        Location locationGPS = null;

        try {
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

            locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (locationGPS != null && locationNetwork != null) {
                return (locationGPS.getTime() > locationNetwork.getTime()) ? locationGPS : locationNetwork;
            } else if (locationGPS != null) {
                return locationGPS;
            } else if (locationNetwork != null) {
                return locationNetwork;
            }

        } catch (SecurityException e) {
            Log.d(GeoLocationProvider.class.getCanonicalName(), "Brak uprwanie\u0144 lokalizacji");
            SCCrashlytics.logException(e);
        }

        return null;
    }

    /**
     * Copies the position, accuracy and time of the last known fix into a GeoPosition, or returns
     * null when there is none.
     */
    public static GeoPosition getLastKnownGeoPosition(Context context) {
        Location lastLocation = GeoLocationProvider.getLastLocation(context);
        if (lastLocation != null) {
            GeoPosition geoPosition = new GeoPosition();
            geoPosition.setLatitude(lastLocation.getLatitude());
            geoPosition.setLongitude(lastLocation.getLongitude());
            geoPosition.setAccuracy(lastLocation.getAccuracy());
            geoPosition.setTimestamp(lastLocation.getTime());
            return geoPosition;
        }
        return null;
    }

}
