package cat.rokubun.wals;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import cat.rokubun.core.data.gnss.FusedLocationProvider;
import cat.rokubun.core.data.gnss.GnssManager;
import cat.rokubun.wals.uploader.file.logger.WalsLogger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The host app's part in the tests: a fresh WorkManager, as an app's manifest would initialize it,
 * and location permission granted. The process-wide singletons of the last test are dropped, since
 * Robolectric gives every test a new Application in the same process.
 */
public final class WalsHost {

    public static Application setUp() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        clear(WorkManagerImpl.class, "sDelegatedInstance");
        clear(WorkManagerImpl.class, "sDefaultInstance");
        clear(WalsLogger.class, "INSTANCE");
        clear(FusedLocationProvider.class, "INSTANCE");
        clear(GnssManager.class, "INSTANCE");
        WorkManager.initialize(context, new Configuration.Builder().build());
        return context;
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
