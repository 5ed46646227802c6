// Stand-in for the maker's core library (cat.rokubun.core), which can't be had: only the members
// this library calls.
package cat.rokubun.core.logger.listeners;

import android.location.Location;
import android.location.LocationListener;

import java.util.Locale;

/**
 * One "Fix" line per position fix.
 */
public class FixLocationListener implements LocationListener {

    private final LineListener lineListener;

    public FixLocationListener(LineListener lineListener) {
        this.lineListener = lineListener;
        lineListener.onHeader("Fix,Provider,Latitude,Longitude,Altitude,Accuracy,Time");
    }

    @Override
    public void onLocationChanged(Location location) {
        lineListener.onNewLineReceived(String.format(Locale.ENGLISH, "Fix,%s,%f,%f,%f,%f,%d",
                location.getProvider(), location.getLatitude(), location.getLongitude(),
                location.getAltitude(), location.getAccuracy(), location.getTime()));
    }
}
