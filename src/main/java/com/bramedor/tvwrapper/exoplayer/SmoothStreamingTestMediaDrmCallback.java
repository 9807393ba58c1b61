package com.bramedor.tvwrapper.exoplayer;

import android.annotation.TargetApi;

/**
 * PlayReady licences for Smooth Streaming from the scheme's public test server.
 */
@TargetApi(18)
public class SmoothStreamingTestMediaDrmCallback extends EaselSmoothStreamingDrmCallback {
    private static final String PLAYREADY_TEST_SERVER =
            "http://playready.directtaps.net/pr/svc/rightsmanager.asmx";

    public SmoothStreamingTestMediaDrmCallback() {
        super(PLAYREADY_TEST_SERVER);
    }
}
