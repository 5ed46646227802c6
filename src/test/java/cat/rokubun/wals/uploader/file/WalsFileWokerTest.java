/*
 * Drives the log-rotation worker by hand. Each doWork zips the closed log from the temp folder
 * into the wals folder as a single entry of the same name and opens a fresh headed log. In
 * between, Wi-Fi scans, GNSS measurements and location fixes from the Robolectric shadows become
 * Raw, Fix and Wifi records, and stop zips the last log and empties the temp folder. A second test
 * shows that a zip which can't be written leaves the log in place.
 */
package cat.rokubun.wals.uploader.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import cat.rokubun.core.data.gnss.FusedLocationProvider;
import cat.rokubun.core.logger.writers.DefaultLoggingFolder;
import cat.rokubun.wals.Wals;
import cat.rokubun.wals.WalsHost;
import cat.rokubun.wals.uploader.file.logger.WalsLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class WalsFileWokerTest {

    private Application context;

    @Test
    public void rotationWritesSensorLinesAndZipsTheClosedFile() throws Exception {
        context = WalsHost.setUp();
        File temp = folder("temp");
        File wals = folder("wals");
        // A leftover log from an earlier session, which the first doWork must zip unchanged.
        Files.write(new File(temp, "wals_2020_01_01_00_00_00.txt").toPath(), "Fix,earlier\n".getBytes());
        // The Wals object is dropped at once; only what its constructor sets up is needed.
        new Wals(context, FusedLocationProvider.getService(context));
        WalsFileWoker worker = new WalsFileWoker(context, new WorkerParameters(UUID.randomUUID(),
                Data.EMPTY, Collections.emptyList(), null, 0, null, null, null, null, null));

        worker.doWork();
        assertEquals("Fix,earlier\n", unzip(new File(wals, "wals_2020_01_01_00_00_00.zip")));
        File log = temp.listFiles()[0];

        // A scan before any fix: the assertions below show that it adds no Wifi record.
        scan("aa:aa:aa:aa:aa:01", "aa:aa:aa:aa:aa:02");
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        shadowOf(locationManager).simulateGnssMeasurementsEvent(new GnssMeasurementsEvent.Builder()
                .setClock(new GnssClock())
                .setMeasurements(Arrays.asList(measurement(5), measurement(12)))
                .build());
        Location fix = new Location(LocationManager.FUSED_PROVIDER);
        fix.setLatitude(41.5);
        fix.setLongitude(2.25);
        shadowOf(locationManager).simulateLocation(fix);
        scan("bb:bb:bb:bb:bb:01", "bb:bb:bb:bb:bb:02");

        worker.doWork();
        String[] lines = unzip(new File(wals, log.getName().replace(".txt", ".zip"))).split("\n");
        assertTrue(lines[0].startsWith("# WALS log file, format version"));
        List<String> columns = Arrays.stream(lines).filter(l -> l.matches("# \\w+,.*"))
                .map(l -> l.substring(2, l.indexOf(','))).collect(Collectors.toList());
        // The column lines, '# ' then a name and a comma, must come as Raw, Wifi, Fix, while the
        // records below come as Raw, Raw, Fix, Wifi, Wifi.
        assertEquals(Arrays.asList("Raw", "Wifi", "Fix"), columns);
        List<String> records = Arrays.stream(lines).filter(l -> !l.startsWith("#")).collect(Collectors.toList());
        // Two Raw lines for satellites 5 and 12, one Fix, and the two Wifi lines of the second
        // scan.
        assertEquals(5, records.size());
        assertTrue(records.get(0).startsWith("Raw,") && records.get(0).contains(",5,"));
        assertTrue(records.get(1).startsWith("Raw,") && records.get(1).contains(",12,"));
        assertTrue(records.get(2).startsWith("Fix,fused,41.500000,2.250000,"));
        // Each Wifi record ends with the provider and position of the last fix, with six decimals.
        assertTrue(records.get(3).matches("Wifi,\\d+,bb:bb:bb:bb:bb:01,.*,fused,41.500000,2.250000"));
        assertTrue(records.get(4).matches("Wifi,\\d+,bb:bb:bb:bb:bb:02,.*,fused,41.500000,2.250000"));

        File next = temp.listFiles()[0];
        String fresh = new String(Files.readAllBytes(next.toPath()));
        // After rotation the new log has the header but no records yet.
        assertTrue(fresh.startsWith("# WALS log file") && !fresh.contains("\nRaw,"));

        worker.stop();
        // stop leaves the temp folder empty and zips the log it closes.
        assertArrayEquals(new File[0], temp.listFiles());
        assertTrue(new File(wals, next.getName().replace(".txt", ".zip")).exists());
    }

    @Test
    public void failedZipKeepsTheLog() throws Exception {
        context = WalsHost.setUp();
        File log = new File(folder("wals"), "wals_2020_01_01_00_00_00.txt");
        Files.write(log.toPath(), "Fix,earlier\n".getBytes());
        // A directory where the zip should go makes writing the zip fail.
        new File(folder("wals"), "wals_2020_01_01_00_00_00.zip").mkdir();

        WalsLogger.zipFile(log);
        // The log must survive the failure with its text unchanged.
        assertEquals("Fix,earlier\n", new String(Files.readAllBytes(log.toPath())));
    }

    private File folder(String name) {
        return DefaultLoggingFolder.getInternalFolder(context,
                DefaultLoggingFolder.getDefaultFolderName() + "/wals_uploader/" + name);
    }

    /**
     * Feeds the given BSSIDs to the shadow WifiManager, broadcasts that results are ready, then
     * idles the main looper so the receiver handles them before this returns.
     */
    private void scan(String... bssids) {
        ScanResult[] results = new ScanResult[bssids.length];
        for (int i = 0; i < bssids.length; i++) {
            results[i] = new ScanResult();
            results[i].BSSID = bssids[i];
            results[i].SSID = "net" + i;
            results[i].level = -60;
            results[i].frequency = 2412;
        }
        shadowOf(context.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(results));
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A GPS measurement whose satellite id shows up in its Raw record.
     */
    private static GnssMeasurement measurement(int svid) {
        GnssMeasurement measurement = new GnssMeasurement();
        measurement.setSvid(svid);
        measurement.setConstellationType(GnssStatus.CONSTELLATION_GPS);
        measurement.setCn0DbHz(40);
        return measurement;
    }

    /**
     * Returns the text of the only entry, which must be named like the zip with .txt in place of
     * .zip.
     */
    private static String unzip(File zip) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals(zip.getName().replace(".zip", ".txt"), entry.getName());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            assertEquals(null, in.getNextEntry());
            return out.toString();
        }
    }
}
