// Stand-in for the maker's core library (cat.rokubun.core), which can't be had: only the members
// this library calls, on Android's LocationManager.
package cat.rokubun.core.data.gnss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import cat.rokubun.core.logger.listeners.RawGnssListener;

/**
 * One per process: GNSS raw measurements, delivered on the main looper.
 */
public class GnssManager {

    private static GnssManager INSTANCE = null;

    private final LocationManager locationManager;

    private GnssManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized GnssManager getService(Context context) {
        if (INSTANCE == null)
            INSTANCE = new GnssManager(context.getApplicationContext());
        return INSTANCE;
    }

    @SuppressLint("MissingPermission")
    public void registerListener(RawGnssListener listener) {
        locationManager.registerGnssMeasurementsCallback(listener, new Handler(Looper.getMainLooper()));
    }

    public void unregisterListener(RawGnssListener listener) {
        locationManager.unregisterGnssMeasurementsCallback(listener);
    }
}
