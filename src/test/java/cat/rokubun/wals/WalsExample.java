/*
 * Runs the library the way an app would: it starts logging and scheduled uploads, asks the
 * access-point service for nodes through download, prints what comes back, then asks for one
 * upload and stops everything. It reaches the services named by system properties rather than a
 * mock, so it prints instead of asserting.
 */
package cat.rokubun.wals;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import cat.rokubun.core.data.gnss.FusedLocationProvider;
import cat.rokubun.wals.downloader.writer.AccessPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The library as an app uses it, against the WALS services named by -Dwals.upload.url and
 * -Dwals.nodes.url (see the README). Robolectric plays the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class WalsExample {

    @Test
    public void run() throws Exception {
        // The host app's part: its manifest initializes WorkManager, its user grants the location permission.
        Application context = RuntimeEnvironment.getApplication();
        WorkManager.initialize(context, new Configuration.Builder().build());
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Wals wals = new Wals(context, FusedLocationProvider.getService(context));
        wals.start();

        // The callback only stores the list; the AtomicReference gives the anonymous class a
        // mutable holder that the loop below can poll.
        AtomicReference<List<AccessPoint>> points = new AtomicReference<>();
        wals.download(new Wals.WapInterface() {
            @Override
            public void onWapFilename(String walsFileName) {
            }

            @Override
            public void onWapPoints(List<AccessPoint> list) {
                points.set(list);
            }
        });
        // Results arrive on the app's main thread.
        for (int i = 0; i < 500 && points.get() == null; i++) {
            // Runs the main looper's pending tasks so the callback can fire; with 20 ms sleeps,
            // 500 rounds give about ten seconds.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Null means no answer in time; an empty list is what download hands over when the request
        // fails.
        if (points.get() == null || points.get().isEmpty()) {
            System.out.println("no access points: is the WALS service running?");
        } else {
            System.out.println(points.get().size() + " access points:");
            for (AccessPoint ap : points.get()) {
                System.out.printf("%s at lat %.6f, lon %.6f, height %.1f m (error %.1f m, bias %.2f m)%n",
                        ap.getBssid(), ap.getCoordinates().getLatitude(), ap.getCoordinates().getLongitude(),
                        ap.getCoordinates().getHeight(), ap.getError(), ap.getHwBias());
            }
        }

        wals.upload();
        wals.stop();
        System.out.println("logging and uploading stopped");
    }
}
