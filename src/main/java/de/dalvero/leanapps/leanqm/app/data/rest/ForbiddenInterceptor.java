/*
 * Watches every HTTP response for status 403, 401 and 404, shows a localized error toast and logs
 * a warning, then returns the response unchanged so callers still see the error code. The 401
 * toast is skipped when the interceptor's context is the SplashActivity. The 404 toast is skipped
 * when the body reads exactly "User not found in forgot Password".
 */
package de.dalvero.leanapps.leanqm.app.data.rest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import de.dalvero.leanapps.leanqm.app.R;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static android.content.ContentValues.TAG;

class ForbiddenInterceptor implements Interceptor {
    private final Context context;

    public ForbiddenInterceptor(Context context) {

        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        // Peeking buffers a copy of the whole body, so reading it for the 404 check leaves the
        // original body unread for Retrofit. It runs for every response, not just 404.
        ResponseBody peekBody = response.peekBody(Long.MAX_VALUE);
        if (response.code() == 403) {
            errorToast(context, context.getString(R.string.error_http_global, context.getString(R.string.error_403)));
            Log.w(TAG, "http-error 403");
        } else if (response.code() == 401) {
            if (Objects.equals(context.getClass().getCanonicalName().toString(), "de.dalvero.leanapps.leanqm.app.ui.activities.SplashActivity")) {
                Log.w(TAG, "http-error 401");
            } else {
                Log.w(TAG, "http-error 401");
                errorToast(context, context.getString(R.string.error_http_global, context.getString(R.string.error_401)));
            }
        } else if (response.code() == 404 && response.body() != null && !Objects.equals(peekBody.string(), "User not found in forgot Password")) {
            errorToast(context, context.getString(R.string.error_http_global, context.getString(R.string.error_404)));
            Log.w(TAG, "http-error 404");
        }
        return response;
    }

    // Shows the message as a toast on the main thread
    private static void errorToast(final Context context, final String msg) {
        if (context != null) {
            // Posted to the main looper because intercept runs on whichever thread executes the
            // call, and a Toast needs a looper thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
