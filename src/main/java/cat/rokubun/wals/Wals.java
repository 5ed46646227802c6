package cat.rokubun.wals;

import android.content.Context;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import cat.rokubun.core.data.location.LocationProvider;
import cat.rokubun.wals.downloader.AccessPointProvider;
import cat.rokubun.wals.downloader.model.WalsRequest;
import cat.rokubun.wals.downloader.writer.AccessPoint;
import cat.rokubun.wals.downloader.writer.AccessPointFileWriter;
import cat.rokubun.wals.uploader.WalsUploadManager;
import cat.rokubun.wals.uploader.WalsUploadWorker;
import cat.rokubun.wals.uploader.file.WalsFileManager;

import java.util.List;

/**
 * Facade over one file manager and one upload manager. The two flags only record calls made
 * through this instance, not the real state of the workers.
 */
public class Wals {

    private String TAG = "WALS";
    private Context mContext;
    private WalsUploadManager walsUploadManager;
    private WalsFileManager walsFileManager;
    private boolean isWalsLogging;
    private boolean isWalsUploading;

    public boolean isWalsLogging() {
        return isWalsLogging;
    }

    private void setWalsLogging(boolean walsLogging) {
        isWalsLogging = walsLogging;
    }

    public boolean isWalsUploading() {
        return isWalsUploading;
    }

    private void setWalsUploading(boolean walsUploading) {
        isWalsUploading = walsUploading;
    }

    /**
     * The location provider goes into a static holder, so each new Wals replaces it for every
     * reader of that holder.
     */
    public Wals(Context context, LocationProvider locationProvider) {
        Log.i(TAG, "Wals constructor");
        this.mContext = context;

        WalsLocationProvider.setLocationProvider(locationProvider);

        walsFileManager = new WalsFileManager(context);
        walsUploadManager = new WalsUploadManager(context);
    }

    // Starts logging and uploading, each only if it is not already running.
    public void start(){

        Log.i(TAG, "start Wals");

        // The flags keep a second start from launching the workers again. Because stop clears
        // them, start after stop launches again.
        if (!isWalsLogging) {
            startLogging();
        }

        if (!isWalsUploading) {
            startUploading();
        }
    }

    // Stops logging and uploading.
    public void stop(){

        Log.i(TAG, "stop Wals");

        // Both managers are called even if nothing was started, since the flags are not checked
        // here.
        stopLogging();
        stopUploading();
    }

    // Queries the status of the Access Point file writer worker.
    public void loggingStatus(){

        // The value of getWorkerStatus is discarded here.
        walsFileManager.getWorkerStatus();
    }

    // Queries the status of the Uploader worker.
    public void uploadingStatus(){

        walsUploadManager.getWorkerStatus();
    }

    // Sends the waiting log files now, through one run of the Uploader Worker.
    public void upload(){

        WorkManager.getInstance(mContext).enqueue(OneTimeWorkRequest.from(WalsUploadWorker.class));
    }

    // Requests the Access Points from the api service. Results are delivered to the given interface.
    public void download(WapInterface wapInterface) {

        // Each call builds a fresh writer and provider and returns before any result arrives.
        requestAccessPoints(mContext, wapInterface);

    }

    // Starts Uploader Worker
    public void startUploading(){

        walsUploadManager.startWalsUploading();
        // The flag is set only after the manager call returns, so it stays false if that call
        // throws.
        setWalsUploading(true);
    }

    // Starts File Writer Worker
    public void startLogging(){

        walsFileManager.startWalsFiles();
        setWalsLogging(true);
    }

    // Stops Uploader Worker
    public void stopUploading(){

        walsUploadManager.stopWalsUploader();
        setWalsUploading(false);
    }

    // Stops File Writer Worker
    public void stopLogging(){

        walsFileManager.stopWalsFiles();
        setWalsLogging(false);
    }


    /**
     * Only onWapPoints is invoked from this class.
     */
    public interface WapInterface {

        void onWapFilename(String walsFileName);

        void onWapPoints(List<AccessPoint> points);
    }

    // Instantiates the Access Point provider and requests the list from the api service. Results are sent to the given interface.
    private void requestAccessPoints(Context context, WapInterface wapInterface) {

        // Only builder defaults are used; no location, radius or bbox is set here.
        WalsRequest walsRequest = new WalsRequest.WalsRequestBuilder().build();

        AccessPointFileWriter fileWriter = new AccessPointFileWriter(context);

        // With the list constructor, points arrive as one list when the stream ends, and
        // nothing is appended to the writer. Delivery happens on the Android main thread because
        // of the observeOn in the provider.
        AccessPointProvider provider = new AccessPointProvider(fileWriter, "", achievedList -> {

            // All results values are sent to interface set as parameter to download method from Rokubun wals instance.
            wapInterface.onWapPoints(achievedList);

            // The provider ignores the value returned here.
            return null;
        });

        provider.requestAccessPointsList(walsRequest);
    }


}
