/*
 * Keeps a single logger that writes incoming lines to a timestamped text file in a temp folder,
 * then moves finished text files to a wals folder and zips them there. Starting creates the file,
 * writes the header and only then registers the raw GNSS, WiFi and fused-location listeners, which
 * send lines back through the LineListener callbacks. Stopping flushes, unregisters the listeners,
 * closes the writer and sweeps the temp folder, so the file just closed is moved and compressed.
 * All writes share one lock so header and data lines do not interleave. The constructor also
 * sweeps the temp folder, so text files left from an earlier session are moved and zipped.
 */
package cat.rokubun.wals.uploader.file.logger;

import android.content.Context;
import android.util.Log;

import cat.rokubun.core.data.gnss.FusedLocationProvider;
import cat.rokubun.core.data.gnss.GnssManager;
import cat.rokubun.core.data.location.LocationProvider;
import cat.rokubun.core.logger.listeners.FixLocationListener;
import cat.rokubun.core.logger.listeners.LineListener;
import cat.rokubun.core.logger.listeners.RawGnssListener;
import cat.rokubun.core.logger.listeners.WifiListener;
import cat.rokubun.core.logger.writers.DefaultLoggingFolder;
import cat.rokubun.wals.WalsLocationProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WalsLogger extends FileHeader implements LineListener {

    private Context mContext;

    /**
     * Becomes true only when the header is written and false only after a successful
     * stopFileLogging; it decides whether listeners are registered and whether incoming lines are
     * saved.
     */
    private boolean isLogging;
    /**
     * Created by the first getInstance call with that call's context and returned to every later
     * caller.
     */
    private static WalsLogger INSTANCE = null;
    /**
     * Destination of moved logs and of their zip archives.
     */
    private File baseDirectory;
    /**
     * Holds the file being written; moveFileToWals builds the final path by swapping the temp
     * subfolder name for the wals one.
     */
    private File tempDirectory;
    private static final String TAG = "WALS WalsManager :WalsLogger";
    private static final String WALS_UPLOADER = "wals_uploader";
    //Subfolders
    private String WALS_FOLDER = "wals";
    /**
     * Also used as the search text when a temp path is rewritten into a wals path.
     */
    private String WALS_TEMP = "temp";

    private boolean isMoveSuccess = false;

    //Helpers
    private static final String COMMENT_START = "# ";
    /**
     * Serializes every use of mFileWriter by the header and line writers.
     */
    private final Object mFileLock = new Object();
    private static final String ERROR_WRITING_FILE = "Problem writing to file.";
    private BufferedWriter mFileWriter;
    private File mFile;

    private GnssManager gnssManager;
    private FusedLocationProvider fusedLocationProvider;
    private LocationProvider locationProvider;

    private RawGnssListener rawGnssListener;
    private WifiListener wifiListener;
    private FixLocationListener fixLocationListener;

    /**
     * Services are fetched and folders created before checkTemporaryFolder, because the sweep
     * needs tempDirectory.
     */
    private WalsLogger(Context context) {
        super(context);

        mContext = context;
        isLogging = false;

        gnssManager = GnssManager.getService(mContext);
        fusedLocationProvider = FusedLocationProvider.getService(mContext);
        locationProvider = WalsLocationProvider.getLocationService();

        createMainFolders();

        checkTemporaryFolder();

    }

    private void createMainFolders() {

        // Both folders sit side by side under the default logging folder, as
        // <default>/wals_uploader/wals and <default>/wals_uploader/temp.
        baseDirectory = DefaultLoggingFolder.getInternalFolder(mContext, DefaultLoggingFolder.getDefaultFolderName() +"/"+ WALS_UPLOADER+"/"+WALS_FOLDER);
        tempDirectory = DefaultLoggingFolder.getInternalFolder(mContext, DefaultLoggingFolder.getDefaultFolderName() +"/"+ WALS_UPLOADER+"/"+WALS_TEMP);

    }

    /**
     * Each call builds new listener objects that all report back to this logger; startFileLogging
     * calls it only after the header has set isLogging.
     */
    public void registerListeners() {
        Log.i(TAG, "registerListneters");
        rawGnssListener = new RawGnssListener(this);
        wifiListener = new WifiListener(this, mContext);
        fixLocationListener = new FixLocationListener(this);

        gnssManager.registerListener(rawGnssListener);
        locationProvider.requestLocationUpdates(wifiListener);
        fusedLocationProvider.requestLocationUpdates(fixLocationListener);
        Log.i(TAG, "registerListneters:finished");

    }

    /**
     * Each listener is checked for null, so this can run before any registration; the WiFi
     * listener is detached both from itself and from the location provider.
     */
    public void unregisterListeners() {

        if (rawGnssListener != null) {
            gnssManager.unregisterListener(rawGnssListener);
            Log.i(TAG, "unregisterGnssListener");

        }

        if (wifiListener != null) {
            wifiListener.unregisterListener();
            Log.i(TAG, "unregisterWifiLogger");

            if (locationProvider != null) {
                locationProvider.removeLocationUpdates(wifiListener);
            }
            Log.i(TAG, "unregisterWifiListener");
        }

        if (fixLocationListener != null) {
            fusedLocationProvider.removeLocationUpdates(fixLocationListener);
        }
    }

    public static WalsLogger getInstance(Context context) {
        if (INSTANCE == null)
            INSTANCE = new WalsLogger(context);

        return INSTANCE;
    }

    public boolean isLogging() {
        return isLogging;
    }

    /**
     * Closes the current file, which sends it through the temp sweep to be moved and zipped, opens
     * a new one and returns mFile; createFile replaces mFile only when the temp folder exists.
     */
    public File rotateFiles() {
        this.stopLogging();
        this.startLogging();
        return this.getFile();
    }


    public void stopLogging(){

        // Nothing is closed unless a header was written, since only createHeader sets isLogging.
        if (isLogging && mFile!=null) {
            stopFileLogging();
        }
    }

    public void startLogging() {

        // A second start while logging is active opens no second file.
        if (!isLogging) {
            startFileLogging();

        }
    }

    public boolean isFileMovedSuccess() {
        return isMoveSuccess;
    }

    private void setFileMoveStatus(boolean moveStatus) {
        isMoveSuccess = moveStatus;
    }

    /**
     * The file must exist before the header, because createHeader writes through the new writer;
     * if the header fails, isLogging stays false and no listeners are registered.
     */
    private void startFileLogging(){
        createFile();
        createHeader();

        if (isLogging) {
            registerListeners();
        }
        Log.i(TAG, "createWalsFile");

    }

    private void stopFileLogging(){
        Log.i(TAG, "stop logging");
        try {
            // Data is flushed before the listeners go, and isLogging is cleared only when this
            // whole block succeeds; an IOException leaves it true.
            mFileWriter.flush();
            unregisterListeners();

            if (mFileWriter != null) {
                mFileWriter.close();
            }
            // The closed file still sits in temp, so this sweep moves it to wals and zips it.
            checkTemporaryFolder();
            isLogging = false;

        } catch (IOException e) {
            Log.i(TAG, "Error has occured: " + e.getMessage());
        }
    }


    /**
     * Names the file from the current UTC time as
     * wals_<year>_<month>_<day>_<hour>_<minute>_<second>.txt.
     */
    public boolean createFile() {

        //Create file
        final SimpleDateFormat formatter = new SimpleDateFormat("yyy_MM_dd_HH_mm_ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date now = new Date();

        String filename = String.format("%s_%s.txt", WALS_FOLDER, formatter.format(now));

        try {
            //Verify if folder was not created. If so, create it
            if (!tempDirectory.exists()) {
                // Recreates the folders if they were deleted while the logger was alive.
                createMainFolders();
            }

            //Store files into internal
            if (tempDirectory.exists()) {
                mFile = new File(tempDirectory, filename);
                Log.i(TAG, "newFileWriter");

                // FileWriter opens without append, so an existing file of the same name is
                // truncated.
                mFileWriter = new BufferedWriter(new FileWriter(mFile));
            } else {
                Log.w(TAG, "Wals directory was not successfully created. Data won't be stored");
            }

        } catch (IOException e){
            e.printStackTrace();
        }

        //Verify if file is been created

        return mFile.exists();
    }

    public File getFile(){
        return mFile;
    }

    /**
     * Writes the header text from FileHeader under the lock; only success here sets isLogging,
     * which start, stop and line saving rely on.
     */
    private void createHeader() {

        synchronized (mFileLock) {
            if (mFileWriter == null) {
                return;
            }
            try {
                mFileWriter.write(super.fileHeader);
                mFileWriter.flush();
                isLogging = true;

            } catch (IOException e) {
                logException("Count not initialize file: " + mFile.getAbsolutePath(), e);

            }
        }

    }

    /**
     * Moves every .txt file in temp to wals, including the one just closed; files of other types
     * stay where they are.
     */
    private void checkTemporaryFolder() {
        if (tempDirectory.exists()) {
            FilenameFilter txtFilter = (f, name) -> {
                // We want to find only .txt files
                return name.endsWith(".txt");
            };
            File fileList[] = tempDirectory.listFiles(txtFilter);
            for (File tempFile : fileList) {
                moveFileToWals(tempFile);
            }
        }
    }

    /**
     * Rewrites the path by replacing every "temp" in it with "wals", so
     * .../wals_uploader/temp/wals_X.txt becomes .../wals_uploader/wals/wals_X.txt, and returns the
     * rename result.
     */
    public boolean moveFileToWals(File tempFile) {
        boolean isMovedSuccess = false;

        if(!tempDirectory.exists() || baseDirectory.exists())
            createMainFolders();

        if (tempDirectory.exists()) {
            String walsPath = tempFile.getAbsolutePath()
                    .replace(WALS_TEMP, WALS_FOLDER);

            File walsFile = new File(walsPath);
            // Removes any file already at the target so the rename does not collide with it.
            walsFile.delete();

            isMovedSuccess = tempFile.renameTo(walsFile);
            boolean isDeletedSuccess = tempFile.delete();

            if (isMovedSuccess && isDeletedSuccess) {
                Log.i(TAG, "WALS file was successfully moved.");
            }

            // The zip is written next to walsFile in the wals folder, and zipFile removes the text
            // file once the archive is complete.
            zipFile(walsFile);

        } else {
            Log.i(TAG, "Folder WALS doesnt exists. Cannot update the temporary files.");
        }

        return isMovedSuccess;

    }

    //Exceptions
    private void logException(String errorMessage, Exception e) {
        Log.e(TAG, errorMessage, e);
    }

    /**
     * Null lines are ignored, and each line is flushed at once so the file on disk stays current.
     */
    private void saveLine(String line) {
        if (line == null) {
            return;
        }

        synchronized (mFileLock) {
            if (mFileWriter == null) {
                return;
            }
            try {
                mFileWriter.write(line);
                mFileWriter.newLine();
                mFileWriter.flush();
            } catch (IOException e) {
                logException(ERROR_WRITING_FILE, e);
            }
        }

    }

    /**
     * Writes the line after a "# " prefix, then a line holding only "# ", so "abc" becomes "# abc"
     * followed by "# ".
     */
    private void saveHeader(String line) {
        if (line == null) {
            return;
        }

        synchronized (mFileLock) {

            if (mFileWriter == null) {
                return;
            }

            try {
                mFileWriter.write(COMMENT_START);
                mFileWriter.write(line);
                mFileWriter.newLine();

                mFileWriter.write(COMMENT_START);
                mFileWriter.newLine();

                mFileWriter.flush();
            } catch (IOException e) {
                logException(ERROR_WRITING_FILE, e);
            }
        }
    }

    /**
     * Names the archive after the file up to its first dot, so wals_X.txt becomes wals_X.zip in
     * the same folder, holding one entry that keeps the original name. The returned File points at
     * that zip path even when zipping failed and the zip was removed.
     */
    public static File zipFile(File fileToZip) {
        String zipFileName = "";
        boolean isZipped = false;
        try {
            zipFileName = fileToZip.getParent() +'/'+
                    fileToZip.getName().substring(0,fileToZip.getName().indexOf("."));

            FileOutputStream fos = new FileOutputStream(zipFileName + ".zip");
            ZipOutputStream zipOut = new ZipOutputStream(fos);

            FileInputStream fis = new FileInputStream(fileToZip);
            ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
            zipOut.putNextEntry(zipEntry);

            // Copies in 1024-byte chunks; read returns -1 at end of file, which ends the loop.
            byte[] bytes = new byte[1024];
            int length;
            while((length = fis.read(bytes)) >= 0) {
                zipOut.write(bytes, 0, length);
            }

            // Closing zipOut finishes the entry and the archive's central directory, so it must
            // happen before isZipped is set.
            zipOut.close();
            fis.close();
            fos.close();
            isZipped = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e){
            e.printStackTrace();
        }

        // The log is deleted only once its zip is complete; a failed zip is removed instead.
        File zipFile = new File(zipFileName + ".zip");
        if (isZipped){
            fileToZip.delete();
        } else {
            zipFile.delete();
        }

        return zipFile;
    }


    @Override
    public void onHeader(String line) {
        saveHeader(line);
    }

    /**
     * Lines that arrive before the header is written or after logging stops are dropped.
     */
    @Override
    public void onNewLineReceived(String line) {
        // Skip lines that carry a null value and zero coordinates
        if (isLogging && !line.contains(",null,0.000000,0.000000"))
            saveLine(line);
    }

}
