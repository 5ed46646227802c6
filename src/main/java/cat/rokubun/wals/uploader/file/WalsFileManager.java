/*
 * Schedules and cancels one periodic WorkManager job that runs WalsFileWoker every 15 minutes
 * under a fixed unique name and tag. startWalsFiles replaces any job already enqueued under that
 * name. stopWalsFiles cancels the job by id, by unique name and by tag. Both log the job states
 * through getWorkerStatus, which waits on the WorkManager query before returning.
 */
package cat.rokubun.wals.uploader.file;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class WalsFileManager {
    /**
     * Holds the request built by the last startWalsFiles call and stays null before it, so
     * stopWalsFiles also cancels by name and tag to reach work enqueued earlier.
     */
    private PeriodicWorkRequest periodFile;

    private WorkManager workManager;
    private Context mContext;


    /**
     * Unique work name that both enqueueing and the status query key on, so at most one periodic
     * job with this name is queued.
     */
    private String WALS_WORK_NAME = "wals_file_work";
    private String TAG_WORK_NAME =  "WALS_FILE_WORK";
    private final static String TAG = " WALS WalsFileManager";


    public WalsFileManager(Context context) {
        mContext = context;
        this.workManager = WorkManager.getInstance(mContext);

    }

    public void startWalsFiles(){
        android.util.Log.i(TAG, "startUniqueFileWals");
        // Logging before enqueueing shows the old job's state before REPLACE cancels it.
        getWorkerStatus();

        // 15 minutes is the smallest repeat interval WorkManager accepts for periodic work.
        periodFile = new PeriodicWorkRequest.Builder(WalsFileWoker.class, 15, TimeUnit.MINUTES)
                .addTag(TAG_WORK_NAME)
                .build();
        // REPLACE cancels any existing work under this name and enqueues the new request in its
        // place.
        workManager.enqueueUniquePeriodicWork(WALS_WORK_NAME, ExistingPeriodicWorkPolicy.REPLACE, periodFile);
        getWorkerStatus();

    }

    public void stopWalsFiles(){
        android.util.Log.i(TAG, "stopUniqueFileWals");
        if (periodFile != null)
            workManager.cancelWorkById(periodFile.getId());
        workManager.cancelUniqueWork(WALS_WORK_NAME);
        workManager.cancelAllWorkByTag(TAG_WORK_NAME);

        getWorkerStatus();
    }

    public void getWorkerStatus(){
        try {
            // get() blocks the calling thread until WorkManager answers; on interruption or
            // failure only a stack trace is printed and no state is logged.
            List<WorkInfo> workInfosList = workManager.getWorkInfosForUniqueWork(WALS_WORK_NAME).get();

            for (WorkInfo workInfo : workInfosList) {
                android.util.Log.i(TAG, workInfo.getId() + ", state:" + workInfo.getState().name());
            }

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
