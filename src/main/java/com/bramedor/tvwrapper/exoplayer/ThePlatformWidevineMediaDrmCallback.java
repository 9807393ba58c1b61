/*
 * Fetches Widevine licenses from a remote entitlement service for ExoPlayer's DRM session, while
 * provisioning is posted to the URL the DRM request supplies. Each key request is Base64 and URL
 * encoded, then sent as a GET through the Retrofit interface below, along with the token, account
 * and release id. Gson reads the JSON reply into the nested response classes, and the license
 * string inside is Base64 decoded into the bytes returned to the DRM.
 */
package com.bramedor.tvwrapper.exoplayer;

import android.util.Base64;
import android.util.Log;

import com.google.android.exoplayer.drm.ExoMediaDrm;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class ThePlatformWidevineMediaDrmCallback implements MediaDrmCallback {
    private static final String TAG = ThePlatformWidevineMediaDrmCallback.class.getSimpleName();
    private final String token;
    private final String account;
    private final String releasePid;

    public ThePlatformWidevineMediaDrmCallback(String token, String account, String releasePid) {
        try {
            // The account parameter is declared encoded = true, so Retrofit will not escape it
            // again. If encoding fails, the raw account is used.
            account = URLEncoder.encode(account, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        this.account = account;
        this.token = token;
        this.releasePid = releasePid;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws Exception {
        // The signed request is decoded with the platform default charset and appended to the
        // DRM-supplied default URL, then sent as a POST with no body.
        String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
        return Util.executePost(url, null, null);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws Exception {
        // NO_WRAP keeps the Base64 output on one line, so no line breaks end up inside the query
        // value.
        String base64EncodedMediaDrmKeyRequest = Base64.encodeToString(request.getData(), Base64.NO_WRAP);
        try {
            // The challenge parameter is declared encoded = true, so escaping must happen here;
            // otherwise '+', '/' and '=' reach the server raw, and '+' may be read as a space.
            base64EncodedMediaDrmKeyRequest = URLEncoder.encode(base64EncodedMediaDrmKeyRequest, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Three attempts are made, with retryCount at 3, 2, 1. An IOException from execute, or an
        // error reply, leaves the method at once, without another attempt.
        int retryCount = 3;
        while (retryCount-- > 0) {
            // The request URL carries the token, so it is not logged
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            httpClient.addInterceptor(logging);

            // A new client and Retrofit instance are built on every attempt. The full request URL
            // is this base URL joined with the path declared on TPLicenseService.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://widevine.entitlement.theplatform.eu")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    .build();
            TPLicenseService service = retrofit.create(TPLicenseService.class);
            Call<TPLicenseResponse> call = service.getLicense(token, account, releasePid, base64EncodedMediaDrmKeyRequest);
            Response<TPLicenseResponse> response = call.execute();
            if (!response.isSuccessful()) {
                // An error reply has no body to read; the status reaches the player as an error.
                throw new IOException("License server replied HTTP " + response.code());
            }
            // Dropping the query keeps the token and the challenge out of the log.
            Log.i(TAG, "URL was " + response.raw().request().url().newBuilder().query(null).build().toString());
            Log.i(TAG, "response " + response.raw().body().toString());
            Log.i(TAG, "response inner.. " + response.body().getWidevineLicenseResponse.license);
            try {
                return Base64.decode(response.body().getWidevineLicenseResponse.license, Base64.DEFAULT);
            } catch (Error e) {
                Log.w(TAG, "License request failed for url " + response.raw().request().url().newBuilder().query(null).build().toString());
            }

        }
        // Reached only after all three attempts end in a caught Error while decoding, and the DRM
        // then receives null.
        return null;
    }

    /**
     * The path fixes form=json and schema=1.0. Retrofit escapes the token and release id itself,
     * while the account and the challenge arrive already escaped.
     */
    interface TPLicenseService {
        @GET("wv/web/ModularDrm/getWidevineLicense?form=json&schema=1.0")
        Call<TPLicenseResponse> getLicense(
                @Query("token") String mediaToken,
                @Query(value = "account", encoded = true) String account,
                @Query("_releasePid") String releasePid,
                @Query(value = "_widevineChallenge", encoded = true) String mediaDrmKeyRequestBase64);
    }

    /**
     * Gson fills these by field name, so the reply must be an object whose
     * getWidevineLicenseResponse member holds a Base64 license string.
     */
    class TPLicenseResponse {
        TPLicensePayload getWidevineLicenseResponse;
    }

    class TPLicensePayload {
        String license;
    }
}
