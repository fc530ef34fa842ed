/*
 * Gives the device's last known location as a "latitude,longitude" string; the delegate hands an
 * instance to the tracker.
 */
package com.lanravo.util;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.lanravo.LanravoApplicationDelegate;

public class LocationUtils {
    private final Context mContext;

    public LocationUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The last known location as "latitude,longitude", or null when there is none or it is not
     * permitted.
     */
    public String getLastLocation() {
        // Only the coarse location permission is checked, through the delegate's PermissionUtils.
        // LanravoApplicationDelegate.onCreate must therefore have run first.
        if (!LanravoApplicationDelegate.getPermissionUtils().hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return null;
        }
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are asked, in the order LocationManager lists them, and the first
        // with a fix wins. For example, 52.5 and 13.4 give "52.5,13.4".
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                return location.getLatitude() + "," + location.getLongitude();
            }
        }
        return null;
    }
}
