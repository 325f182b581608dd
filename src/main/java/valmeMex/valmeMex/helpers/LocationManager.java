/*
 * Registers one listener at a time with Android's location service and forwards its fixes to an
 * OnLocationUpdateListener. Both public register methods pick a provider and a minimum time, then
 * go through register. register first removes any earlier registration, checks the fine location
 * permission and whether the provider is enabled, and reports each failure through
 * onLocationFailure instead of throwing. The system listener is kept in currentListener so that
 * stopLocationUpdates or the next registration can remove it, and register and stopLocationUpdates
 * share the instance lock.
 */
package valmeMex.valmeMex.helpers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.data.LocationConfigurationParams;

/**
 * Location updates for the web app, over Android's own location service. One registration at a
 * time: registering again replaces the previous one.
 */
public class LocationManager {

    /** Play services' high accuracy priority; any other priority uses the network provider. */
    private static final int PRIORITY_HIGH_ACCURACY = 100;
    /**
     * This is the minimum time between GPS fixes for registerForHighAccuracyLocation, in
     * milliseconds.
     */
    private static final long HIGH_ACCURACY_MIN_TIME_MS = 5000;

    /**
     * The instance is created lazily under the class lock by getInstance.
     */
    private static LocationManager instance;

    /**
     * This is the only registration this class keeps, and it is null when none is active.
     */
    private LocationListener currentListener;

    public interface OnLocationUpdateListener {
        void onLocationUpdate(Location location);

        void onLocationFailure(LocationError error, Exception e);
    }

    /**
     * LOCATION_SETTINGS comes with an exception that carries the intent for the location settings
     * screen.
     */
    public enum LocationError {
        NO_PERMISSION,
        LOCATION_SETTINGS,
        OTHER
    }

    private LocationManager() {
    }

    public static synchronized LocationManager getInstance() {
        if (instance == null) {
            instance = new LocationManager();
        }
        return instance;
    }

    /**
     * Updates from GPS, at most every 5 seconds.
     */
    public void registerForHighAccuracyLocation(OnLocationUpdateListener listener) {
        register(listener, android.location.LocationManager.GPS_PROVIDER, HIGH_ACCURACY_MIN_TIME_MS);
    }

    /**
     * Updates from GPS for the high accuracy priority, else from the network, at most every
     * minimum interval.
     */
    public void registerForLocation(OnLocationUpdateListener listener, LocationConfigurationParams params) {
        // Only priority 100 picks GPS, while 102, 104, 105 or any other value picks the network
        // provider.
        String provider = params.getPriority() == PRIORITY_HIGH_ACCURACY
                ? android.location.LocationManager.GPS_PROVIDER
                : android.location.LocationManager.NETWORK_PROVIDER;
        // A negative minimum interval is clamped, so for example -1000 becomes 0.
        register(listener, provider, Math.max(0, params.getMinimumInterval()));
    }

    public synchronized void stopLocationUpdates() {
        if (currentListener != null) {
            getSystemLocationManager().removeUpdates(currentListener);
            currentListener = null;
        }
    }

    private synchronized void register(final OnLocationUpdateListener listener, String provider, long minTimeMs) {
        // The old registration is removed first, so a failed attempt leaves no updates running.
        stopLocationUpdates();
        Context context = AppSheetApplication.getContext();
        try {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Throwing here sends a missing permission to the same NO_PERMISSION branch as a
                // SecurityException raised by the system call.
                throw new SecurityException("Location permission not granted");
            }
            android.location.LocationManager systemLocationManager = getSystemLocationManager();
            if (!systemLocationManager.isProviderEnabled(provider)) {
                Logger.logDebug("location provider disabled: " + provider);
                // A disabled provider is reported without registering, and the wrapped intent
                // opens the location settings screen so the user can enable it.
                listener.onLocationFailure(LocationError.LOCATION_SETTINGS,
                        new ResolvableApiException(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
                return;
            }
            LocationListener locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationUpdate(location);
                }

                // The three below are abstract before Android 11.
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // A minimum distance of 0 leaves only the minimum time to limit updates, and callbacks
            // run on the main looper.
            systemLocationManager.requestLocationUpdates(provider, minTimeMs, 0, locationListener, Looper.getMainLooper());
            // The listener is stored only after the request went through, so stopLocationUpdates
            // removes only a real registration.
            currentListener = locationListener;
        } catch (SecurityException e) {
            listener.onLocationFailure(LocationError.NO_PERMISSION, e);
        } catch (Exception e) {
            Logger.logDebugException("failed to register for location updates", e);
            listener.onLocationFailure(LocationError.OTHER, e);
        }
    }

    private static android.location.LocationManager getSystemLocationManager() {
        return (android.location.LocationManager) AppSheetApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
