/*
 * Checks the scheduling side of Wals under Robolectric: start writes a headed log into the temp
 * folder and enqueues the unique works wals_file_work and wals_upload_work, a second start keeps
 * both, and stopLogging, stopUploading and stop each cancel only their own work. The status calls
 * are checked through the log lines they write.
 */
package cat.rokubun.wals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import cat.rokubun.core.data.gnss.FusedLocationProvider;
import cat.rokubun.core.logger.writers.DefaultLoggingFolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WalsTest {

    private Application context;
    private WorkManager workManager;

    @Before
    public void setUp() throws Exception {
        context = WalsHost.setUp();
        workManager = WorkManager.getInstance(context);
    }

    /**
     * Each unique-work name must map to exactly one WorkInfo, so comparing ids across calls shows
     * whether a work was replaced.
     */
    private WorkInfo work(String name) throws Exception {
        List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(name).get();
        assertEquals(1, infos.size());
        return infos.get(0);
    }

    @Test
    public void startLogsAndSchedulesUploadsAndEachStopCancelsItsOwnWork() throws Exception {
        Wals wals = new Wals(context, FusedLocationProvider.getService(context));
        File temp = DefaultLoggingFolder.getInternalFolder(context,
                DefaultLoggingFolder.getDefaultFolderName() + "/wals_uploader/temp");

        wals.start();
        WalsHost.await(() -> temp.listFiles().length == 1);
        File log = temp.listFiles()[0];
        // Timestamped name, e.g. wals_2020_01_01_00_00_00.txt: four digits, then five two-digit
        // fields.
        assertTrue(log.getName().matches("wals_\\d{4}(_\\d\\d){5}\\.txt"));
        assertTrue(new String(Files.readAllBytes(log.toPath())).startsWith("# WALS log file, format version"));
        WorkInfo fileWork = work("wals_file_work");
        WorkInfo uploadWork = work("wals_upload_work");
        assertTrue(wals.isWalsLogging() && wals.isWalsUploading());

        // A second start must not re-enqueue: both ids stay as they were.
        wals.start();
        assertEquals(fileWork.getId(), work("wals_file_work").getId());
        assertEquals(uploadWork.getId(), work("wals_upload_work").getId());

        // Cleared so that get(0) below is the line written by these status calls.
        ShadowLog.clear();
        wals.loggingStatus();
        wals.uploadingStatus();
        assertTrue(ShadowLog.getLogsForTag(" WALS WalsFileManager").get(0).msg.startsWith(fileWork.getId() + ", state:"));
        assertTrue(ShadowLog.getLogsForTag("WALS WalsUploadManager").get(0).msg.startsWith(uploadWork.getId() + ", state:"));

        // stopLogging cancels the file work only; the upload work keeps its id and stays ENQUEUED.
        wals.stopLogging();
        assertEquals(WorkInfo.State.CANCELLED, work("wals_file_work").getState());
        assertEquals(uploadWork.getId(), work("wals_upload_work").getId());
        assertEquals(WorkInfo.State.ENQUEUED, work("wals_upload_work").getState());
        wals.startLogging();
        // After logging is restarted, stopUploading must leave the new file work unfinished.
        wals.stopUploading();
        assertFalse(work("wals_file_work").getState().isFinished());

        wals.stop();
        assertEquals(WorkInfo.State.CANCELLED, work("wals_file_work").getState());
        assertEquals(WorkInfo.State.CANCELLED, work("wals_upload_work").getState());
    }
}
