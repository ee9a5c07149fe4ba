/*
 * Builds Retrofit service proxies for the SSO, data and file back ends, each bound to a base URL
 * read from StorageUtil when the service is created. All services share one lazily built static
 * OkHttpClient with request-line logging and five-minute timeouts. Each service gets a derived
 * client that adds the cookie interceptor and ForbiddenInterceptor for the factory's context.
 * Bodies pass through a Gson instance whose Date adapter maps JSON seconds to Java milliseconds.
 * Callers get a factory with with(context) and then call one of the create methods.
 */
package de.dalvero.leanapps.leanqm.app.data.rest;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.dalvero.leanapps.leanqm.app.data.rest.data.LeanqmDataService;
import de.dalvero.leanapps.leanqm.app.data.rest.file.LeanqmFileService;
import de.dalvero.leanapps.leanqm.app.data.rest.sso.LeanappsSsoService;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestServiceFactory {
    private static final String TAG = RestServiceFactory.class.getCanonicalName();
    private final Context context;
    private static OkHttpClient httpClient;


    private RestServiceFactory(Context context) {
        this.context = context;
    }

    public static RestServiceFactory with(Context context) {
        return new RestServiceFactory(context);
    }

    /**
     * The client is built once and kept in a static field; each call derives a client from it whose
     * interceptors keep the caller's context.
     */
    private static OkHttpClient getHttpClient(Context context) {
        if (httpClient == null) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // BASIC logs only the request and response lines with size and timing, not headers or
            // bodies.
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
            httpClientBuilder.addInterceptor(logging);

            // HTTP-Time-Out auf 5 Minuten setzen
            httpClientBuilder.connectTimeout(5, TimeUnit.MINUTES);
            httpClientBuilder.readTimeout(5, TimeUnit.MINUTES);
            httpClientBuilder.writeTimeout(5, TimeUnit.MINUTES);

            httpClient = httpClientBuilder.build();
        }

        // newBuilder shares the base client's connection pool and dispatcher. Application
        // interceptors run in the order added, so logging wraps the cookie interceptor, which
        // wraps ForbiddenInterceptor, and ForbiddenInterceptor sees the network response first.
        return httpClient.newBuilder().addInterceptor(buildSsoCookieInterceptor(context)).addInterceptor(new ForbiddenInterceptor(context)).build();
    }

    private static Interceptor buildSsoCookieInterceptor(Context context) {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // Both cookies are read from preferences on every request, so cookies stored after
                // the client was built are still sent.
                String ssoCookie = StorageUtil.with(context).getString(StorageUtil.Preference.SSO_COOKIE);
                String realmCookie = StorageUtil.with(context).getString(StorageUtil.Preference.REALM_COOKIE);
                if (ssoCookie != null && realmCookie != null) {
                    // Sends one Cookie header only when both values exist. For example, "a=1" and
                    // "b=2" give "Cookie: a=1; b=2"; if either is null, the request goes out
                    // without cookies.
                    Request.Builder requestBuilder = request.newBuilder().addHeader("Cookie", ssoCookie + "; " + realmCookie);
                    request = requestBuilder.build();
                }
                return chain.proceed(request);
            }
        };
    }

    private Retrofit createRetrofit(String baseUrl) {
        // Only fields declared as java.util.Date use the adapter; long timestamp fields in the
        // DTOs are sent as plain numbers.
        Gson gson = new GsonBuilder().registerTypeAdapter(java.util.Date.class, new UnixTimetstampToDateAdapter()).create();
        OkHttpClient httpClient = getHttpClient(getContext());
        return new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create(gson)).client(httpClient).build();
    }

    public LeanappsSsoService createSsoService() {
        Retrofit retrofit = createRetrofit(StorageUtil.with(getContext()).getUrl(StorageUtil.Preference.SSO_URL));
        return retrofit.create(LeanappsSsoService.class);
    }

    public LeanqmDataService createDataservice() {
        Retrofit retrofit = createRetrofit(StorageUtil.with(getContext()).getUrl(StorageUtil.Preference.DATA_URL));
        return retrofit.create(LeanqmDataService.class);
    }

    public LeanqmFileService createFileService() {
        Retrofit retrofit = createRetrofit(StorageUtil.with(getContext()).getUrl(StorageUtil.Preference.FILE_URL));
        return retrofit.create(LeanqmFileService.class);
    }

    private Context getContext() {
        return context;
    }

    /**
     * Converts between JSON Unix seconds and Date, so sub-second precision is dropped: 1500 ms is
     * written as 1 and read back as 1000 ms.
     */
    private static class UnixTimetstampToDateAdapter extends TypeAdapter<Date> {
        @Override public void write(JsonWriter out, Date value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                // cut milliseconds and write value as unix timestamp in seconds
                out.value(value.getTime() / 1000);
            }
        }

        @Override public Date read(JsonReader in) throws IOException {
            if (in.peek() != JsonToken.NULL) {
                long seconds = in.nextLong();
                // multiply seconds by 1000 to get milliseconds
                return new Date(seconds * 1000);
            }
            // The null token must be consumed so the reader moves on to the next value.
            in.nextNull();
            return null;
        }
    }
}
