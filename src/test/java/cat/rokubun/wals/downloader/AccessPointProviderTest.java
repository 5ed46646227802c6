/*
 * Tests the access-point download against a MockWebServer. Wals.download hands each node over as
 * an AccessPoint, or an empty list on an HTTP error. AccessPointProvider, given a WalsRequest,
 * sends its format, node ids, provider and bbox as query parameters, writes a CSV with one row per
 * node and passes its path to a callback. When the answer can't be used or the file can't be
 * opened, the callback gets the path of the earlier download instead.
 */
package cat.rokubun.wals.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cat.rokubun.core.data.gnss.FusedLocationProvider;
import cat.rokubun.core.data.location.Location;
import cat.rokubun.core.logger.writers.DefaultLoggingFolder;
import cat.rokubun.wals.Wals;
import cat.rokubun.wals.WalsHost;
import cat.rokubun.wals.downloader.model.Format;
import cat.rokubun.wals.downloader.model.WalsProviderType;
import cat.rokubun.wals.downloader.model.WalsRequest;
import cat.rokubun.wals.downloader.writer.AccessPoint;
import cat.rokubun.wals.downloader.writer.AccessPointFileWriter;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AccessPointProviderTest {

    /**
     * Two nodes with coordinates in longitude, latitude, height order; the second has a negative
     * bias, to check that the sign survives into the CSV.
     */
    private static final String NODES = "[{\"geometry\":{\"coordinates\":[2.1,41.4,120.5]},"
            + "\"properties\":{\"bssid\":\"aa:bb:cc:00:00:01\",\"error\":1.5,\"hw_bias\":0.25,\"hw_bias_error\":0.5}},"
            + "{\"geometry\":{\"coordinates\":[2.2,41.3,80.0]},"
            + "\"properties\":{\"bssid\":\"aa:bb:cc:00:00:02\",\"error\":3.0,\"hw_bias\":-0.75,\"hw_bias_error\":1.0}}]";

    // AccessPointService.URL is read once per process, so one server serves every test.
    private static MockWebServer server;

    private Application context;

    @Before
    public void setUp() throws Exception {
        context = WalsHost.setUp();
        if (server == null) {
            server = new MockWebServer();
            // The base URL ends in /v1/ so that Retrofit resolves relative paths such as nodes
            // beneath it.
            System.setProperty("wals.nodes.url", server.url("/v1/").toString());
        }
    }

    @Test
    public void downloadHandsEveryNodeAsAnAccessPointOrAnEmptyListOnFailure() throws Exception {
        Wals wals = new Wals(context, FusedLocationProvider.getService(context));
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals(0, download(wals).size());
        // takeRequest removes the recorded request, so the next one taken belongs to the next
        // download.
        server.takeRequest();

        server.enqueue(new MockResponse().setBody(NODES));
        List<AccessPoint> points = download(wals);
        // getPath includes any query string, so this also shows that download sends none.
        assertEquals("/v1/nodes", server.takeRequest().getPath());
        assertEquals(2, points.size());
        AccessPoint first = points.get(0);
        // Latitude comes from the second coordinate and longitude from the first: 41.4 and 2.1 for
        // [2.1,41.4,120.5].
        assertEquals(41.4, first.getCoordinates().getLatitude(), 0);
        assertEquals(2.1, first.getCoordinates().getLongitude(), 0);
        assertEquals(120.5, first.getCoordinates().getHeight(), 0);
        assertEquals("aa:bb:cc:00:00:01", first.getBssid());
        assertEquals(1.5, first.getError(), 0);
        assertEquals(0.25, first.getHwBias(), 0);
        assertEquals(0.5, first.getHwBiasError(), 0);
        assertEquals("aa:bb:cc:00:00:02", points.get(1).getBssid());
    }

    /**
     * Blocks until the callback has delivered a list, idling the main looper meanwhile; the
     * filename callback is ignored.
     */
    private List<AccessPoint> download(Wals wals) throws InterruptedException {
        AtomicReference<List<AccessPoint>> points = new AtomicReference<>();
        wals.download(new Wals.WapInterface() {
            @Override
            public void onWapFilename(String walsFileName) {
            }

            @Override
            public void onWapPoints(List<AccessPoint> list) {
                points.set(list);
            }
        });

        WalsHost.await(() -> points.get() != null);
        return points.get();
    }

    @Test
    public void fileGetsOneRowPerNodeOrThePreviousDownloadOnFailure() throws Exception {
        File folder = DefaultLoggingFolder.getInternalFolder(context,
                DefaultLoggingFolder.getDefaultFolderName() + "/wals_downloader");
        // An older download with an earlier timestamp, which the failure cases must fall back to.
        File previous = new File(folder, "wap_2020_01_01_00_00_00.csv");
        Files.write(previous.toPath(), "bssid\n".getBytes());

        // A node with only two coordinates and no error or bias fields: the callback gets the
        // older file's path rather than a new one.
        server.enqueue(new MockResponse().setBody("[{\"geometry\":{\"coordinates\":[2.1,41.4]},"
                + "\"properties\":{\"bssid\":\"aa:bb:cc:00:00:01\"}}]"));
        assertEquals(previous.getAbsolutePath(), requestFile(new AccessPointFileWriter(context)));
        server.takeRequest();

        server.enqueue(new MockResponse().setBody(NODES));
        String path = requestFile(new AccessPointFileWriter(context));
        HttpUrl url = server.takeRequest().getRequestUrl();
        assertEquals("JSON", url.queryParameter("format"));
        assertEquals(Arrays.asList("n1", "n2"), url.queryParameterValues("node_ids"));
        assertEquals("WAPE", url.queryParameter("provider"));
        // For a location at 41.0, 2.0 the box reaches 0.001 degrees each way, ordered north, west,
        // south, east: 41.001, 1.999, 40.999, 2.001.
        double[] northWestSouthEast = {41.001, 1.999, 40.999, 2.001};
        String[] bbox = url.queryParameter("bbox").split(",");
        for (int i = 0; i < 4; i++) {
            // A tolerance of 1e-9 absorbs the rounding from adding and subtracting 0.001.
            assertEquals(northWestSouthEast[i], Double.parseDouble(bbox[i]), 1e-9);
        }
        File csv = new File(path);
        assertEquals(folder, csv.getParentFile());
        assertTrue(csv.getName().matches("wap_\\d{4}(_\\d\\d){5}\\.csv"));
        // A header, then one row per node, longitude before latitude, every number with six
        // decimals.
        assertEquals(Arrays.asList(
                "bssid,longitude_deg,latitude_deg,altitude_m,position_error_m,bias_m,bias_error_m",
                "aa:bb:cc:00:00:01,2.100000,41.400000,120.500000,1.500000,0.250000,0.500000",
                "aa:bb:cc:00:00:02,2.200000,41.300000,80.000000,3.000000,-0.750000,1.000000"),
                Files.readAllLines(csv.toPath()));

        // The folder is gone when the file is opened: the callback gets the previous download.
        AccessPointFileWriter writer = new AccessPointFileWriter(context);
        // The writer above was built while the folder still existed, so the failure comes when the
        // file is opened, not earlier.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
        server.enqueue(new MockResponse().setBody(NODES));
        // That CSV was deleted with the folder, so only its path is compared.
        assertEquals(csv.getAbsolutePath(), requestFile(writer));
        server.takeRequest();
    }

    /**
     * Runs one request through a fresh provider and waits for the path its callback receives.
     */
    private String requestFile(AccessPointFileWriter writer) throws InterruptedException {
        AtomicReference<String> path = new AtomicReference<>();
        AccessPointProvider provider = new AccessPointProvider(writer, p -> {
            path.set(p);
            return null;
        });
        WalsRequest request = new WalsRequest.WalsRequestBuilder()
                .bbox(provider.getBboxFromLocation(new Location(41.0, 2.0, 0, 0)))
                .provider(WalsProviderType.WAPE)
                .format(Format.JSON)
                .nodesId(Arrays.asList("n1", "n2"))
                .build();
        provider.requestAccessPointsFile(request);
        WalsHost.await(() -> path.get() != null);
        return path.get();
    }
}
