package cat.rokubun.wals.uploader.file.logger;

import android.content.Context;
import android.os.Build;

/**
 * Comment lines that open every log file: the file's format version and the device that wrote it.
 */
public class FileHeader {

    private static final String FORMAT_VERSION = "1.0";

    protected String fileHeader;

    public FileHeader(Context context) {
        fileHeader = "# WALS log file, format version " + FORMAT_VERSION + "\n"
                + "# Manufacturer: " + Build.MANUFACTURER + ", Model: " + Build.MODEL
                + ", SDK: " + Build.VERSION.SDK_INT + "\n"
                + "#\n";
    }
}
