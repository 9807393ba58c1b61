/*
 * Fetches Widevine provisioning and licences with HTTP POSTs; the licence URL is fixed at
 * construction from the server, the content id and the provider.
 */
package com.bramedor.tvwrapper.exoplayer;

import android.annotation.TargetApi;

import com.google.android.exoplayer.drm.ExoMediaDrm;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;
import java.util.UUID;

/**
 * Widevine licences from a test licence server, which picks the key by the content id and
 * provider in its query.
 */
@TargetApi(18)
public class WidevineTestMediaDrmCallback implements MediaDrmCallback {
    private final String defaultUri;

    public WidevineTestMediaDrmCallback(String contentId, String provider, String licenseServer) {
        // The parts are joined without encoding, e.g. server S, id 42 and provider p give
        // S?video_id=42&provider=p.
        this.defaultUri = licenseServer + "?video_id=" + contentId + "&provider=" + provider;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws IOException {
        String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
        return Util.executePost(url, null, null);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws IOException {
        // The licence challenge is sent as the POST body, with no headers.
        return Util.executePost(defaultUri, request.getData(), null);
    }
}
