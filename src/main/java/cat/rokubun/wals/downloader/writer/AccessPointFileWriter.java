/*
 * Writes access point records as CSV files in a wals_downloader folder under the app's internal
 * logging folder. The constructor resolves that folder and remembers the most recently modified
 * file already in it as the previous file. createFile() must run before appendAccessPoint(): it
 * names a new timestamped file, opens a writer on it and writes the header. Each append writes one
 * line and flushes it, and cleanUp() closes the writer. removeOldFiles() and removeFile() delete
 * from the same folder.
 */
package cat.rokubun.wals.downloader.writer;

import android.content.Context;
import android.util.Log;

import cat.rokubun.core.logger.writers.DefaultLoggingFolder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;

public class AccessPointFileWriter {

    private static final String TAG = "AccessPointFileWriter";
    private final String WALS_DOWNLOADER = "wals_downloader";
    private static final String FILE_PREFIX = "wap";
    /**
     * Column order matches the format in appendAccessPoint, with longitude before latitude.
     */
    private static final String HEADER = "bssid,longitude_deg,latitude_deg,altitude_m,position_error_m,bias_m,bias_error_m";

    private String absoluteFilePath;
    private final Context context;
    private BufferedWriter mFileWriter;
    /**
     * Stays the empty string when the folder is missing or holds no regular files.
     */
    private String previousWapsFilePath = "";
    private File baseDirectory;
    private File wapsFile;
    private BufferedWriter currentFileWriter;

    public AccessPointFileWriter(Context context) {
        this.context = context;
        baseDirectory = DefaultLoggingFolder.getInternalFolder(context, DefaultLoggingFolder.getDefaultFolderName()+"/"+WALS_DOWNLOADER);
        setPathToPreviousWaps();
    }

    /**
     * listFiles(File::isFile) skips subfolders, and max by lastModified picks the newest file;
     * this runs only once, at construction.
     */
    private void setPathToPreviousWaps() {
        if (baseDirectory.isDirectory()) {
            Optional<File> previousWaps = Arrays.stream(baseDirectory.listFiles(File::isFile))
                    .max((f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));
            if (previousWaps.isPresent()) {
                previousWapsFilePath = previousWaps.get().getAbsolutePath();
            }
        }
    }

    public String getAbsoluteFilePath() {
        return absoluteFilePath;
    }

    /**
     * Each call starts a new file and closes the previous writer; mFileWriter and
     * currentFileWriter end up as the same object. Returns the new file's absolute path.
     */
    public String createFile() {
        File currentFile = createFile(baseDirectory);
        absoluteFilePath = currentFile.getAbsolutePath();
        mFileWriter = createFileWriter(absoluteFilePath);
        return absoluteFilePath;
    }

    /**
     * The name is "wap_" plus the current UTC time down to the second, plus ".csv". Two calls
     * within the same second produce the same name, and FileWriter then truncates that file.
     */
    private File createFile(File baseDirectory) {

        SimpleDateFormat formatter = new SimpleDateFormat("yyy_MM_dd_HH_mm_ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now = new Date();
        String fileName = String.format(Locale.ENGLISH, "%s_%s.csv", FILE_PREFIX, formatter.format(now));
        wapsFile = new File(baseDirectory, fileName);
        return wapsFile;
    }

    /**
     * Needs createFile() first; before it, wapsFile is null.
     */
    public void removeFile() {
        if (wapsFile.exists()) {
            wapsFile.delete();
        }
    }

    /**
     * The header is written right after opening so every file starts with it. The returned writer
     * is also kept in currentFileWriter, after the previous one is closed. If the file cannot be
     * opened both are null, so later appends fail instead of writing into another file.
     */
    private BufferedWriter createFileWriter(String fileName) {

        try {
            if (currentFileWriter != null) {
                currentFileWriter.close();
            }
            currentFileWriter = new BufferedWriter(new FileWriter(fileName));
        } catch (IOException e){
            Log.e("ERROR :","Could not open file: " + fileName, e);
            currentFileWriter = null;
            return null;
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            currentFileWriter.write(HEADER);
            currentFileWriter.newLine();
        } catch (IOException e){
            Log.e("Error: ","Count not initialize file: " + fileName, e);
        }
        return currentFileWriter;
    }

    /**
     * %f writes six decimals and Locale.ENGLISH forces '.' as the decimal point on any device, so
     * a latitude of 41.5 becomes 41.500000. Flushing after every line means a crash leaves only
     * complete lines on disk. Fails when createFile() has not opened a writer.
     */
    public void appendAccessPoint(AccessPoint ap) throws IOException{

        String apString = String.format(Locale.ENGLISH,"%s,%f,%f,%f,%f,%f,%f",
                ap.getBssid(),
                ap.getCoordinates().getLongitude(),
                ap.getCoordinates().getLatitude(),
                ap.getCoordinates().getHeight(),
                ap.getError(),
                ap.getHwBias(),
                ap.getHwBiasError());

        currentFileWriter.write(apString);
        currentFileWriter.newLine();
        currentFileWriter.flush();
    }

    /**
     * After this, appends throw IOException on the closed writer until createFile() opens a new
     * one.
     */
    public void cleanUp() throws IOException {
        Log.d("Close:","Close Stream");
        currentFileWriter.flush();
        currentFileWriter.close();
    }

    /**
     * Keeps only the name after the last '/'; a bare name also works, because lastIndexOf then
     * returns -1 and substring starts at 0. Every other entry in the folder is deleted, the
     * previous file included.
     */
    public void removeOldFiles(String filepath) {
        String filename = filepath.substring(filepath.lastIndexOf('/')+1);
        for (File file : baseDirectory.listFiles()) {
            if (!file.getName().equals(filename)) {
                Log.i(TAG, file.getName() + "!=" + filename + " removed");
                file.delete();
            }
        }
    }

    /**
     * The path found at construction; createFile() does not update it.
     */
    public String getPreviousWaps() {
        return previousWapsFilePath;
    }
}
