/*
 * Declares Retrofit GET calls to the nodes endpoint, each an Observable of one result list;
 * AccessPointProvider builds the client with the RxJava2 adapter and Gson.
 */
package cat.rokubun.wals.downloader;

import cat.rokubun.wals.downloader.model.AccessPointResults;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AccessPointService {

    /**
     * Read once; the wals.nodes.url system property overrides the default, and Retrofit requires a
     * trailing slash for the relative nodes path.
     */
    String URL = System.getProperty("wals.nodes.url", "https://api-test.geoservice.example/v1/");

    @GET("nodes")
    Observable<List<AccessPointResults>> getAccessPoints();

    /**
     * Retrofit omits null arguments and repeats list parameters once per element.
     */
    @GET("nodes")
    Observable<List<AccessPointResults>> getAccessPoints(@Query("format") String format,
                                                         @Query("n_samples") Integer nSamples,
                                                         @Query("node_ids") List<String> nodesIds,
                                                         @Query("provider") String provider,
                                                         @Query("bbox") String bbox,
                                                         @Query("latitude") Double latitude,
                                                         @Query("longitude") Double longitude,
                                                         @Query("radius") Integer radius,
                                                         @Query("email") String email,
                                                         @Query("node_type") List<String> nodeType);
}
