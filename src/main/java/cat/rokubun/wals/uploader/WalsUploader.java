/*
 * Uploads one file at a time as a multipart POST through a Retrofit WalsService built once per
 * instance. The file travels as the form part "logger_file" together with an email value. The
 * local file is deleted only after a successful HTTP response. Error responses print the error
 * body, and network failures log the cause.
 */
package cat.rokubun.wals.uploader;

import android.util.Log;
import android.webkit.MimeTypeMap;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class WalsUploader  {

    private String TAG = "WALS :WalsUploader: ";

    private WalsService walsService;


    private String WALS_FILE = "wals";

    private File wifiFileLogger;

    public WalsUploader() {

        walsService = initService().create(WalsService.class);

    }

    /**
     * Returns right after enqueuing. Inside the callback, wifiFileLogger is the parameter, which
     * hides the field, so each callback deletes its own file even when the method is called in a
     * loop.
     */
    public void uploadFile(File wifiFileLogger) {

        this.wifiFileLogger = wifiFileLogger;
        Log.i(TAG, "uploadFile started");
        File file = this.wifiFileLogger;

        // The media type comes from the file's extension via getMimeType.
        RequestBody requestFile = RequestBody.create(MediaType.parse(getMimeType(file.getAbsolutePath())), file);

        MultipartBody.Part body = MultipartBody.Part.createFormData("logger_file", file.getName(), requestFile);

        Call<WalsResult> call = walsService.uploadWalsFile(body, "user@example.com");

        Log.d(TAG, "HEADER code: " + body.headers().toString() + ", path: " + file.getAbsolutePath() + ", exists: " + file.exists() );

        call.enqueue(new Callback<WalsResult>() {
            @Override
            public void onResponse(Call<WalsResult> call, Response<WalsResult> response) {
                Log.d(TAG, "onResponse code: " + response.code());

                // isSuccessful() is true for HTTP status codes 200 to 299.
                if (response.isSuccessful()) {

                    WalsResult walsResult = response.body();

                    walsResult.getIds();

                    // The file is deleted only here, after the server accepted it, so any failure
                    // keeps it on disk for the next scheduled run.
                    boolean isDeleted = wifiFileLogger.delete();
                    Log.i(TAG, "isDeleted: " + isDeleted);

                } else {
                    System.out.println(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<WalsResult> call, Throwable t) {
                Log.e(TAG,"onFailureFAILED " + t.getCause());
            }
        });
    }

    private Retrofit initService (){

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        httpClientBuilder.addInterceptor(loggingInterceptor);

        // The base URL comes from the system property wals.upload.url when set; Retrofit requires
        // it to end with '/'.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("wals.upload.url", "https://api-test.wals.example/v1/"))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClientBuilder.build())
                .build();

        return retrofit;
    }

    /**
     * Derives the extension from the path and maps it to a MIME type; returns null when the
     * extension is empty or has no known mapping.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }


}
