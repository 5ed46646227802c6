/*
 * Checks that upload sends every zip in the upload folder as its own multipart POST and deletes a
 * file only when the server accepts it. The mock server answers 200 with an id list for the part
 * named accepted.zip and 500 for any other.
 */
package cat.rokubun.wals.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cat.rokubun.core.data.gnss.FusedLocationProvider;
import cat.rokubun.core.logger.writers.DefaultLoggingFolder;
import cat.rokubun.wals.Wals;
import cat.rokubun.wals.WalsHost;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WalsUploaderTest {

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        // Cleared so that later tests in the process don't pick up this server's URL.
        System.clearProperty("wals.upload.url");
        server.shutdown();
    }

    @Test
    public void uploadSendsEveryZipAndDeletesOnlyTheAcceptedOne() throws Exception {
        Application context = WalsHost.setUp();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The body is cloned because reading a buffer consumes it, and takeRequest below
                // reads it again.
                return request.getBody().clone().readUtf8().contains("filename=\"accepted.zip\"")
                        ? new MockResponse().setBody("{\"ids\":[\"1\"]}")
                        : new MockResponse().setResponseCode(500);
            }
        });
        System.setProperty("wals.upload.url", server.url("/v1/").toString());
        File folder = DefaultLoggingFolder.getInternalFolder(context,
                DefaultLoggingFolder.getDefaultFolderName() + "/wals_uploader/wals");
        File accepted = new File(folder, "accepted.zip");
        File refused = new File(folder, "refused.zip");
        Files.write(accepted.toPath(), "accepted bytes".getBytes());
        Files.write(refused.toPath(), "refused bytes".getBytes());

        new Wals(context, FusedLocationProvider.getService(context)).upload();

        WalsHost.await(() -> server.getRequestCount() == 2 && !accepted.exists());
        assertTrue(refused.exists());
        for (int i = 0; i < 2; i++) {
            RecordedRequest request = server.takeRequest();
            assertEquals("POST", request.getMethod());
            // The @ of the email is percent-encoded as %40 in the query.
            assertEquals("/v1/upload?email=user%40example.com", request.getPath());
            String body = request.getBody().readUtf8();
            // The order of the two uploads is not fixed, so each request is told apart by its
            // filename.
            String name = body.contains("filename=\"accepted.zip\"") ? "accepted" : "refused";
            // Each file goes in a form part named logger_file that carries its own filename.
            assertTrue(body.contains("Content-Disposition: form-data; name=\"logger_file\"; filename=\"" + name + ".zip\""));
            assertTrue(body.contains(name + " bytes"));
        }
    }
}
