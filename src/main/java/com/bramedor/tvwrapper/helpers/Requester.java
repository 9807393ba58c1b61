/*
 * Posts a JSON body to a URL on a background thread and hands the response text to onPostExecute
 * for callers to override. execute takes the URL, then the body; a null body is sent as an empty
 * JSON-typed body so the request stays a POST. A default OkHttpClient is used, and an IOException
 * leaves the result as an empty string.
 */
package com.bramedor.tvwrapper.helpers;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Requester extends AsyncTask<String, String, String> {
    protected static final String TAG = Requester.class.getSimpleName();
    private final Gson gson = new GsonBuilder().create();
    private OkHttpClient client = new OkHttpClient();

    @Override
    protected String doInBackground(String... uri) {
        Log.i(TAG, "Requester requesting url " + uri);
        Request request;

        // Index 1 is read unconditionally, so execute needs at least two arguments even when there
        // is no body.
        if(uri[1] != null) {
            request = new Request.Builder()
                    .url(uri[0])
                    .post(RequestBody.create(MediaType.parse("application/json"), uri[1]))
                    .build();
        } else {
            request = new Request.Builder()
                    .url(uri[0])
                    .post(RequestBody.create(MediaType.parse("application/json"), ""))
                    .build();
        }

        String responseBody = "";

        try {
            Response response = client.newCall(request).execute();
            responseBody = response.body().string();
            Log.i(TAG, "Requester body is " + responseBody);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return responseBody;
    }
}
