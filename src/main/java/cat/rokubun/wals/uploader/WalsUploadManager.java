/*
 * Schedules WalsUploadWorker as periodic WorkManager work that runs only while a network is
 * connected. The work is registered under a unique name and also tagged, and stopWalsUploader
 * cancels it by request id, by unique name and by tag. getWorkerStatus logs the state of each
 * unique-work entry after a start or stop.
 */
package cat.rokubun.wals.uploader;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class WalsUploadManager {

    private static final String TAG = "WALS WalsUploadManager";

    /**
     * The unique-work name decides replacement, while the tag also reaches work enqueued under
     * other names.
     */
    private String WALS_WORK_NAME = "wals_upload_work";
    private String TAG_WORK_NAME = "WALS_UPLOAD_WORK";
    private WorkManager workManager;
    private LiveData<List<WorkInfo>> mSavedWorkInfo;
    private PeriodicWorkRequest periodUpload;

    private Context mContext;

    private Constraints mConstraints;

    public WalsUploadManager(Context context) {

        mContext = context;

        workManager = WorkManager.getInstance(mContext);
        mSavedWorkInfo = workManager.getWorkInfosByTagLiveData(TAG_WORK_NAME);
        // NetworkType.CONNECTED defers each run until some network is available.
        mConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    public void startWalsUploading (){

        Log.i(TAG, "startUniqueUploadWals");

        // A 15-minute period with a 1-minute flex lets each run happen only within the last minute
        // of its period; 15 minutes is the shortest period WorkManager allows.
        periodUpload =
                new PeriodicWorkRequest.Builder(WalsUploadWorker.class, 15, TimeUnit.MINUTES,  1, TimeUnit.MINUTES)
                        .addTag(TAG_WORK_NAME )
                        .setConstraints(mConstraints)
                        .build();

        // REPLACE cancels any periodic work already under this name before enqueuing, so repeated
        // starts never stack several uploaders.
        workManager.enqueueUniquePeriodicWork(WALS_WORK_NAME, ExistingPeriodicWorkPolicy.REPLACE,  periodUpload );

        getWorkerStatus();

    }

    /**
     * periodUpload is null unless this instance started the work; cancelling by name and by tag
     * still reaches work enqueued by another instance or an earlier process.
     */
    public void stopWalsUploader() {
        Log.i(TAG, "stopUniqueUploadeWals");
        if (periodUpload != null)
            workManager.cancelWorkById(periodUpload.getId());

        workManager.cancelUniqueWork(WALS_WORK_NAME);
        workManager.cancelAllWorkByTag(TAG_WORK_NAME);
        getWorkerStatus();
    }

    /**
     * get() blocks the calling thread until WorkManager answers; errors are printed and otherwise
     * ignored.
     */
    public void getWorkerStatus (){
        List<WorkInfo> works = null;
        try {
            works = workManager.getWorkInfosForUniqueWork(WALS_WORK_NAME).get();

            for (WorkInfo w: works) {
                Log.i(TAG, w.getId() + ", state:" + w.getState().name());
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
