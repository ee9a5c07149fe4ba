/*
 * Retrofit interface for the file service, with a single multipart PUT that uploads one part to a
 * caller-given path under the base URL.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.file;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface LeanqmFileService {
    /**
     * encoded = true inserts the path as given, so slashes in it stay path separators instead of
     * being escaped.
     */
    @Multipart
    @PUT("{path}")
    Call<ResponseBody> upload(
            @Path(value = "path", encoded = true) String path,
            @Part MultipartBody.Part image);
}
