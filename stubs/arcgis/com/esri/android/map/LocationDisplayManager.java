// Stand-in for the ArcGIS Runtime SDK for Android (not served by any registry), written for this app.
// start() asks Android's LocationManager (from the MapView's context) for GPS fixes, and network
// fixes too when allowed, delivered on the main looper straight to the app's LocationListener;
// stop() cancels them. A missing or forbidden provider is skipped. Nothing is drawn and the map is
// never auto-panned: the auto-pan mode, location symbol and accuracy circle settings are accepted and ignored.
package com.esri.android.map;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class LocationDisplayManager {

    public enum AutoPanMode {
        OFF, LOCATION, COMPASS, NAVIGATION
    }

    private final Context context;
    private boolean allowNetworkLocation;
    private LocationListener listener;
    private LocationListener registered;

    LocationDisplayManager(Context context) {
        this.context = context;
    }

    public void setAutoPanMode(AutoPanMode mode) {
    }

    public void setShowLocation(boolean show) {
    }

    public void setAccuracyCircleOn(boolean on) {
    }

    public void setLocationListener(LocationListener listener) {
        this.listener = listener;
    }

    public void setAllowNetworkLocation(boolean allow) {
        allowNetworkLocation = allow;
    }

    /** Starts (or restarts, with the current settings) the location updates. */
    public void start() {
        stop();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        request(lm, LocationManager.GPS_PROVIDER);
        if (allowNetworkLocation) {
            request(lm, LocationManager.NETWORK_PROVIDER);
        }
        registered = listener;
    }

    private void request(LocationManager lm, String provider) {
        try {
            lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // provider missing, or the location permission not granted
        }
    }

    public void stop() {
        if (registered != null) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            lm.removeUpdates(registered);
            registered = null;
        }
    }
}
