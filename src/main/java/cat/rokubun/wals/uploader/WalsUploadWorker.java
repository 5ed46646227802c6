/*
 * WorkManager worker that, on each run, lists the .zip files in the internal folder
 * wals_uploader/wals and hands each one to WalsUploader. The uploads are asynchronous, so the
 * worker returns before any server reply. Deleting the uploaded files is left to the uploader's
 * callbacks.
 */
package cat.rokubun.wals.uploader;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cat.rokubun.core.logger.writers.DefaultLoggingFolder;

import java.io.File;
import java.io.FilenameFilter;

public class WalsUploadWorker extends Worker {
    private String TAG = "WALS WalsUploadWorker: ";
    private static final String WALS_UPLOADER = "wals_uploader";
    private String WALS_FOLDER = "wals";

    private Context context;
    private WalsUploader walsUpload;

    public WalsUploadWorker(
            @NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        this.context = context;

        // Each worker instance builds its own uploader, and with it a new Retrofit service.
        walsUpload = new WalsUploader();

    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        if (isStopped())
            onStopped();
        Log.i(TAG, "doWork");
        Log.i(TAG, "tags: " + getTags().toString() + " , " + getId().toString() );
        File baseDirectory = DefaultLoggingFolder.getInternalFolder(context, DefaultLoggingFolder.getDefaultFolderName()+"/"+WALS_UPLOADER+"/"+WALS_FOLDER);

        Log.i(TAG, "base directory exists:" + baseDirectory.exists());

        // When the folder is missing nothing is uploaded and the run still succeeds.
        if (baseDirectory.exists() ){
            FilenameFilter filter = (dir, name) -> name.endsWith(".zip");

            File files[] = baseDirectory.listFiles(filter);

            for (File f : files ) {
                walsUpload.uploadFile(f);
            }

        }
        // Success is reported once every upload is enqueued; failed uploads leave their files in
        // place for a later periodic run.
        return ListenableWorker.Result.success();
    }

    @Override
    public void onStopped() {
        Log.i(TAG, "onStopped");
        super.onStopped();

    }




}
