// Stand-in for the maker's core library (cat.rokubun.core), which can't be had: only the members
// this library calls, on Android's LocationManager.
package cat.rokubun.core.data.gnss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import cat.rokubun.core.data.location.LocationProvider;

/**
 * One per process: position fixes of LocationManager's fused provider, delivered on the main looper.
 */
public class FusedLocationProvider implements LocationProvider {

    private static final long MIN_TIME_MS = 1000;
    private static FusedLocationProvider INSTANCE = null;

    private final LocationManager locationManager;

    private FusedLocationProvider(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized FusedLocationProvider getService(Context context) {
        if (INSTANCE == null)
            INSTANCE = new FusedLocationProvider(context.getApplicationContext());
        return INSTANCE;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void requestLocationUpdates(LocationListener listener) {
        locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, MIN_TIME_MS, 0,
                listener, Looper.getMainLooper());
    }

    @Override
    public void removeLocationUpdates(LocationListener listener) {
        locationManager.removeUpdates(listener);
    }
}
