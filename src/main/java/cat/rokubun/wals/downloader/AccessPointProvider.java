package cat.rokubun.wals.downloader;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import cat.rokubun.core.data.location.Location;
import cat.rokubun.wals.downloader.model.AccessPointResults;
import cat.rokubun.wals.downloader.model.WalsRequest;
import cat.rokubun.wals.downloader.writer.AccessPoint;
import cat.rokubun.wals.downloader.writer.AccessPointFileWriter;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Class that interacts with the Access Point service to obtain a list of Access Points given a
 * location.
 */
public class AccessPointProvider {

    private String TAG = "WALS AccessPointProvider";

    private AccessPointService accessPointService;

    private AccessPointFileWriter accessPointFileWriter;

    /**
     * Static, so it is shared by all instances. doFinally sets it to true after every file
     * download, even a failed one, and nothing here resets it.
     */
    public static boolean HAS_WAPS = false;

    //A new Access Point object arrives to us
    private MutableLiveData<AccessPoint> accessPointObserver = new MutableLiveData<>();

    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    //BBOX default value to query the WALS service
    private static final double BBOX_AREA_IN_DEGREES = 0.001;
    private String walsServiceUrl;
    private Function<String, String> callback;
    private Function<List<AccessPoint>, List<AccessPoint>> wapcallback;
    /**
     * This list is never cleared here, so repeated list requests on one instance keep appending to
     * it.
     */
    private ArrayList<AccessPoint> wapList;

    /**
     * File mode: on success the callback gets the written file path, and on error it gets
     * getPreviousWaps. wapcallback stays null, so use this only with requestAccessPointsFile.
     */
    public AccessPointProvider(AccessPointFileWriter accessPointFileWriter, Function<String, String> callback) {

        this.accessPointFileWriter = accessPointFileWriter;
        this.callback = callback;
        walsServiceUrl = AccessPointService.URL;
        wapList = new ArrayList<>();
    }

    /**
     * List mode: wapcallback gets every point on completion. callback stays null, so use this only
     * with requestAccessPointsList.
     */
    public AccessPointProvider(AccessPointFileWriter accessPointFileWriter, String url, Function<List<AccessPoint>, List<AccessPoint>> wapcallback) {

        this.accessPointFileWriter = accessPointFileWriter;
        this.wapcallback = wapcallback;
        walsServiceUrl = AccessPointService.URL;
        wapList = new ArrayList<>();
    }

    /**
     * Method to create a Service
     *
     * @param serviceClass class of the service
     * @param baseUrl      string of the url
     * @param <T>          the service
     * @return the service
     */
    private <T> T createService(Class<T> serviceClass, String baseUrl) {

        // OkHttp3 client with an interceptor that logs the HTTP traffic
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BODY level logs the headers and full bodies of every request and response.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        httpClient.addInterceptor(logging);

        Retrofit retrofit =
                new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(httpClient.build())
                        .build();
        // A new OkHttp client and Retrofit instance are built on every download call.
        return retrofit.create(serviceClass);
    }

    /**
     * Method to get the Access Points and store them in a file
     *
     * @param walsRequest object to build the request depending on the different parameters
     * @return an Observable of Access Points
     */
    private Observable<AccessPoint> downloadAccessPointsToFile(WalsRequest walsRequest) {
        //Creates the Access Point Service
        accessPointService = createService(AccessPointService.class, walsServiceUrl);

        Log.d(TAG, "Getting APs at " + AccessPointService.URL);

        // Retrofit leaves out any null @Query argument, so unset request fields never reach the
        // URL.
        return accessPointService.getAccessPoints(walsRequest.getFormat(),
                walsRequest.getNSamples(),
                walsRequest.getNodesIds(),
                walsRequest.getProvider(),
                walsRequest.getBbox(),
                walsRequest.getLatitude(),
                walsRequest.getLongitude(),
                walsRequest.getRadius(),
                walsRequest.getEmail(),
                walsRequest.getNodeType()).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .flatMap(retrieved -> Observable.fromIterable(retrieved).map(entry -> {

                    // The service sends coordinates as longitude, latitude, altitude, while
                    // Location takes latitude first, hence indices 1, 0, 2. An entry with fewer
                    // than three values throws, and the stream ends through the error path.
                    List<Double> coordinates = entry.getGeometry().getCoordinates();
                    //WALS location v1 and retrofit
                    //    ::longitude::, ::latitude::, ::altitude::
                    AccessPoint ap = new AccessPoint(
                            new Location(coordinates.get(1), coordinates.get(0), coordinates.get(2), 0),
                            entry.getProperties().getBssid(),
                            entry.getProperties().getError(),
                            entry.getProperties().getHw_bias(),
                            entry.getProperties().getHw_bias_error()
                    );
                    // Each point is appended as soon as it arrives, before cleanUp runs on
                    // completion.
                    accessPointFileWriter.appendAccessPoint(ap);
                    return ap;
                }))
                .doOnComplete(() -> { accessPointFileWriter.cleanUp();
                                // The path reaches the callback only after cleanUp, and only if
                                // the whole stream completed without error.
                                callback.apply(accessPointFileWriter.getAbsoluteFilePath());
                }).doOnError((Throwable throwable) -> {
                    // Any failure, including one malformed entry, hands getPreviousWaps to the
                    // callback instead of the new path.
                    callback.apply(accessPointFileWriter.getPreviousWaps());
                    Log.d(TAG, "Error" + throwable.getStackTrace() + "\n Looking for old WAP files"); })
                .doFinally(() -> { Log.d(TAG, "Finally"); HAS_WAPS = true; });
    }

    /**
     * Method to get the Access Points, collect them in the list and pass the list to the callback
     *
     * @param walsRequest object to build the request depending on the different parameters
     * @return an Observable of Access Points
     */
    private Observable<AccessPoint> downloadAccessPointsFromApiToList(WalsRequest walsRequest) {
        //Creates the Access Point Service
        accessPointService = createService(AccessPointService.class, walsServiceUrl);

        Log.d(TAG, "Getting APs at " + AccessPointService.URL);

        return accessPointService.getAccessPoints(walsRequest.getFormat(),
                walsRequest.getNSamples(),
                walsRequest.getNodesIds(),
                walsRequest.getProvider(),
                walsRequest.getBbox(),
                walsRequest.getLatitude(),
                walsRequest.getLongitude(),
                walsRequest.getRadius(),
                walsRequest.getEmail(),
                walsRequest.getNodeType()).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .flatMap(retrieved -> Observable.fromIterable(retrieved).map(entry -> {

                    List<Double> coordinates = entry.getGeometry().getCoordinates();
                    //WALS location v1 and retrofit
                    //    ::longitude::, ::latitude::, ::altitude::
                    AccessPoint ap = new AccessPoint(
                            new Location(coordinates.get(1), coordinates.get(0), coordinates.get(2), 0),
                            entry.getProperties().getBssid(),
                            entry.getProperties().getError(),
                            entry.getProperties().getHw_bias(),
                            entry.getProperties().getHw_bias_error()
                    );
                    // Points are added in arrival order. On completion wapcallback receives this
                    // same list object.
                    wapList.add(ap);
                    return ap;
                }))
                .doOnComplete(() -> { wapcallback.apply(wapList); })
                .doOnError((Throwable throwable) -> { Log.d(TAG, "Error" + throwable.getStackTrace()); })
                .doFinally(() -> { Log.d(TAG, "Finally"); });
    }

    /**
     * Only services created by later requests use the new URL.
     */
    public void setWalsServiceUrl(String url) {this.walsServiceUrl = url;}
    /**
     * Method that requests the Access Points list via the api service and returns the file path
     * to the caller
     *
     * @param walsRequest object to build the request depending on the different parameters
     * @return file path as a String
     */
    public String requestAccessPointsFile(WalsRequest walsRequest) {

        //Ensure the file is available and create a new one
        accessPointFileWriter.createFile();

        //Instantiate Rx behaviour and subscribe to the Observable
        compositeDisposable.add(downloadAccessPointsToFile(walsRequest)
                .subscribe(accessPointObserver::setValue,
                        throwable -> {
                            // By the time this runs, doOnError has already passed getPreviousWaps
                            // to the callback.
                            Log.e(TAG, "Downloading Access Point error: " + throwable.getMessage());
                        }));

        // This returns at once while the download is still running, so the file may be empty or
        // partial at this point.
        return accessPointFileWriter.getAbsoluteFilePath();
    }

    /**
     * Method that requests the Access Points list via the api service and delivers
     * the resulting list to the list callback
     *
     * @param walsRequest object to build the request depending on the different parameters
     */
    public void requestAccessPointsList(WalsRequest walsRequest) {


        //Instantiate Rx behaviour and subscribe to the Observable
        compositeDisposable.add(downloadAccessPointsFromApiToList(walsRequest)
                .subscribe(accessPointObserver::setValue,
                        throwable -> {
                            // On failure wapcallback gets the points collected so far, often none.
                            Log.e(TAG, "Downloading Access Point error:  " + throwable.getMessage());
                            wapcallback.apply(wapList);
                        }));
    }

    /**
     * Method that returns the current bbox around a given location
     *
     * @param location reference location
     * @return The bbox
     */
    public String getBboxFromLocation(Location location) {
        // Builds a square of 0.001 degrees on each side, ordered north, west, south, east. For
        // example, lat 41.0 and lon 2.0 give about "41.001,1.999,40.999,2.001".
        double lat_north = location.getLatitude() + BBOX_AREA_IN_DEGREES;
        double lon_west = location.getLongitude() - BBOX_AREA_IN_DEGREES;
        double lat_south = location.getLatitude() - BBOX_AREA_IN_DEGREES;
        double lon_east = location.getLongitude() + BBOX_AREA_IN_DEGREES;
        String bbox = lat_north + "," + lon_west + "," + lat_south + "," + lon_east;
        return bbox;
    }

}
