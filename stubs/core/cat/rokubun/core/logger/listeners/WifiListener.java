// Stand-in for the maker's core library (cat.rokubun.core), which can't be had: only the members
// this library calls, on Android's WifiManager.
package cat.rokubun.core.logger.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.Locale;

/**
 * One "Wifi" line per access point of each scan, tagged with the last location received. With no
 * location yet the line ends ",null,0.000000,0.000000".
 */
public class WifiListener implements LocationListener {

    private final LineListener lineListener;
    private final Context context;
    private final WifiManager wifiManager;
    private Location lastLocation;

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onScanResults();
        }
    };

    public WifiListener(LineListener lineListener, Context context) {
        this.lineListener = lineListener;
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        lineListener.onHeader("Wifi,Time,BSSID,SSID,RSSI,Frequency,Provider,Latitude,Longitude");
        context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    private void onScanResults() {
        long time = System.currentTimeMillis();
        String provider = lastLocation == null ? null : lastLocation.getProvider();
        double latitude = lastLocation == null ? 0 : lastLocation.getLatitude();
        double longitude = lastLocation == null ? 0 : lastLocation.getLongitude();
        for (ScanResult result : wifiManager.getScanResults()) {
            lineListener.onNewLineReceived(String.format(Locale.ENGLISH, "Wifi,%d,%s,%s,%d,%d,%s,%f,%f",
                    time, result.BSSID, result.SSID, result.level, result.frequency,
                    provider, latitude, longitude));
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }

    public void unregisterListener() {
        context.unregisterReceiver(scanReceiver);
    }
}
