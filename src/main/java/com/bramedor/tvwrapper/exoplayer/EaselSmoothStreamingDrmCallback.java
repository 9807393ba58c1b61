/*
 * Sends PlayReady provisioning and licence requests for Smooth Streaming as HTTP POSTs.
 * Provisioning goes to the URL the request names, and licences go to the server given at
 * construction.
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

/**
 * PlayReady licences for Smooth Streaming from the stream's own licence server.
 */
@TargetApi(18)
public class EaselSmoothStreamingDrmCallback implements MediaDrmCallback {
    private final String url;

    public EaselSmoothStreamingDrmCallback(String url) {
        this.url = url;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws IOException {
        // Provisioning sends no body; the signed request data is added to the default URL as a
        // query parameter.
        String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
        return Util.executePost(url, null, null);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws IOException {
        // PlayReady's licence acquisition is a SOAP request.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/xml");
        headers.put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
        // The licence challenge is posted as the body, with the SOAP headers above.
        return Util.executePost(url, request.getData(), headers);
    }
}
