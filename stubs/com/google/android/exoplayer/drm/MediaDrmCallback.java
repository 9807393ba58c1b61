// Stand-in for ExoPlayer 1.x's drm.MediaDrmCallback (not served by any registry here).
package com.google.android.exoplayer.drm;

import java.util.UUID;

/** Carries provisioning and key requests to a licence server. */
public interface MediaDrmCallback {
    byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws Exception;

    byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws Exception;
}
