/*
 * Sends one JSON POST with caller-supplied headers on a background thread and passes the raw
 * response text to onPostExecute, which callers override. execute takes exactly this order: URL
 * string, body string, then a HashMap of header names to values. An IOException during the call is
 * printed and the task yields an empty string, so the overriding code sees "" for a network
 * failure.
 */
package com.bramedor.tvwrapper.helpers;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NewRequester extends AsyncTask<Object, String, String> {
    protected static final String TAG = NewRequester.class.getSimpleName();
    private final Gson gson = new GsonBuilder().create();
    /**
     * Each task gets its own client with 30-second connect, write and read timeouts, so a stalled
     * server ends in IOException instead of blocking the worker.
     */
    private OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    @Override
    protected String doInBackground(Object... uri) {
        Log.i(TAG, "Requester requesting url " + uri);
        Request request = null;

        String url = (String)uri[0];

        String body = (String)uri[1];

        HashMap<String, String> headers = (HashMap<String, String>) uri[2];

        Set<Map.Entry<String, String>> entries = headers.entrySet();
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.parse("application/json"), body));
        // addHeader appends rather than replaces, so every map entry is sent.
        for (Map.Entry<String, String> entry : entries) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        request = builder.build();

        String responseBody = "";

        try {
            Response response = client.newCall(request).execute();
            responseBody = response.body().string();

            Log.i(TAG, "Requester body is " + body);
            Log.i(TAG, "Response body is " + responseBody);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return responseBody;
    }
}
