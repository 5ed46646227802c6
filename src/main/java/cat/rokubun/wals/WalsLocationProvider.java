/*
 * Keeps one LocationProvider in a static field; the Wals constructor sets it for the rest of the
 * library.
 */
package cat.rokubun.wals;

import cat.rokubun.core.data.location.LocationProvider;

public class WalsLocationProvider {

    private static LocationProvider mLocationProvider;

    public static void setLocationProvider(LocationProvider mLocationProvider) {
        WalsLocationProvider.mLocationProvider = mLocationProvider;
    }

    public static LocationProvider getLocationService() {
        // Returns null until setLocationProvider runs; each later call replaces the stored
        // provider.
        return mLocationProvider;
    }
}
