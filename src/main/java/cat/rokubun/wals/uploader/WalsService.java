/*
 * Retrofit call that POSTs one multipart file part to upload, resolved against the base URL, with
 * the email as a query parameter.
 */
package cat.rokubun.wals.uploader;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface WalsService {

    @Multipart
    @POST("upload")
    Call<WalsResult> uploadWalsFile(@Part MultipartBody.Part file, @Query("email") String email);
}
