/*
 * Retrofit interface for the SSO service, with paths relative to its base URL. login posts the
 * credentials as the request body and returns the user. forgotPassword sends the email as a query
 * parameter and returns the raw body. validate fetches a client id and user id.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.sso;

import de.dalvero.leanapps.leanqm.app.data.rest.sso.domain.LeanAppsUser;
import de.dalvero.leanapps.leanqm.app.data.rest.sso.domain.LeanAppsUserDetails;
import de.dalvero.leanapps.leanqm.app.data.rest.sso.domain.PostAuthenticateUser;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface LeanappsSsoService {
    @POST("login")
    Call<LeanAppsUser> login(@Body PostAuthenticateUser postAuthenticateUser);

    @POST("forgotPassword")
    Call<ResponseBody> forgotPassword(@Query("email") String email);

    @GET("validate")
    Call<LeanAppsUserDetails> validate();
}
