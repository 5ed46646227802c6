/*
 * Runs as the periodic WorkManager job and rotates the shared WalsLogger on each run. The rotation
 * closes the current log, which gets moved and zipped, and opens a new one. When WorkManager stops
 * the job, the worker stops logging.
 */
package cat.rokubun.wals.uploader.file;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cat.rokubun.wals.uploader.file.logger.WalsLogger;

public class WalsFileWoker extends Worker {

    private Context mContext;
    private WalsLogger walsLogger;
    private String TAG = "WALS WalsFileWoker: ";

    public WalsFileWoker(@NonNull Context context, @NonNull WorkerParameters workerParams) {

        super(context, workerParams);
        mContext = context;
        android.util.Log.i(TAG, "WalsFileWoker");

    }

    @Override
    public void onStopped() {
        android.util.Log.i(TAG, "onStopped");
        // walsLogger is assigned only in doWork, so a stop before the first run has no logger to
        // stop.
        if (walsLogger != null)
            walsLogger.stopLogging();
        super.onStopped();
    }

    @NonNull
    @Override
    public Result doWork() {
        // A run that starts already stopped stops logging first, and the rotation below still
        // runs.
        if (isStopped())
            onStopped();
        android.util.Log.i(TAG, "doWork");

        // getInstance returns the same logger on every run, so all runs share one file and one set
        // of listeners.
        walsLogger = WalsLogger.getInstance(mContext);
        walsLogger.rotateFiles();

        // Success is reported whether or not rotation produced a new file.
        return Result.success();
    }
}
