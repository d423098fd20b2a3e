/*
 * Sends a JSON POST to the app's API asynchronously. The caller builds an ApiRequest with a path
 * and an OkHttp Callback, then calls send with the parameters. The server base comes from a stored
 * setting, and the callback receives the response or the failure.
 */
package com.selbeto.randtone.api;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.selbeto.randtone.R;
import com.selbeto.randtone.utils.NetworkUtils;
import com.selbeto.randtone.utils.SettingsUtils;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class ApiRequest {


    private Context context;
    private String path;
    private Callback callback;

    public ApiRequest(Context context, String path, Callback callback) {
        this.context = context;
        this.path = path;
        this.callback = callback;
    }

    public void send(JSONObject params){
        // When offline only a toast is shown and the callback is never called, so callers must not
        // wait on it.
        if (!NetworkUtils.isNetworkConnected(context)) {
            Toast.makeText(context, context.getString(R.string.open_network), Toast.LENGTH_SHORT).show();
            return;
        }

        final OkHttpClient httpClient = new OkHttpClient();
        String jsonStr = params.toString();
        RequestBody body = RequestBody.create(MediaTypes.JSON, jsonStr);
        // The stored "api_base_url" and the path are joined with no separator added, so the stored
        // base must end with a slash.
        Request request = new Request.Builder()
                .url(SettingsUtils.getString(context, "api_base_url", "http://203.0.113.1:8081/randtone/api/") + path)
                .post(body)
                .build();
        Log.w("RandTone", "request url: " + request.url());
        Log.w("RandTone", "request params: " + params.toString());
        // enqueue returns at once, and OkHttp runs the callback on its own worker thread rather
        // than the UI thread.
        httpClient.newCall(request).enqueue(callback);
    }


}
