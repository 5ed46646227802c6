// Stand-in for the maker's core library (cat.rokubun.core), which can't be had: only the members
// this library calls, on Android's own APIs.
package cat.rokubun.core.logger.writers;

import android.content.Context;

import java.io.File;

public class DefaultLoggingFolder {

    private static final String DEFAULT_FOLDER_NAME = "rokubun_logs";

    public static String getDefaultFolderName() {
        return DEFAULT_FOLDER_NAME;
    }

    // The folder of that name under the app's internal files folder, made if missing.
    public static File getInternalFolder(Context context, String name) {
        File folder = new File(context.getFilesDir(), name);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }
}
