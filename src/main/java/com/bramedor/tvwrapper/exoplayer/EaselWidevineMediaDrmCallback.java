/*
 * Supplies ExoPlayer's DRM session with Widevine provisioning and license replies. Provisioning
 * goes to the URL the DRM request names. License requests go to the one URL given at construction,
 * always with the same Authorization header.
 */
package com.bramedor.tvwrapper.exoplayer;

import android.annotation.TargetApi;

import com.google.android.exoplayer.drm.ExoMediaDrm;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@TargetApi(18)
public class EaselWidevineMediaDrmCallback implements MediaDrmCallback {
    private static final String TAG = EaselWidevineMediaDrmCallback.class.getSimpleName();
    private final String authHeader;
    private final String url;

    public EaselWidevineMediaDrmCallback(String contentId, String url, String authHeaderValue) {
        this.url = url;
        this.authHeader = authHeaderValue;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws Exception {
        // The signed request bytes become text in the platform default charset and are appended as
        // a query parameter, so the POST itself has no body and no headers.
        String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
        return Util.executePost(url, null, null);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws IOException {
        Map<String, String> headers = new HashMap<>();
        // The header value is sent exactly as the caller passed it, including any scheme prefix it
        // may need.
        headers.put("Authorization", authHeader);
        return Util.executePost(url, request.getData(), headers);
    }
}
