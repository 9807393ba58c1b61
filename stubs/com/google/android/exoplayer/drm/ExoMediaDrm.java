// Stand-in for ExoPlayer 1.x's drm.ExoMediaDrm (not served by any registry here): only the request
// types that the DRM callbacks read.
package com.google.android.exoplayer.drm;

public interface ExoMediaDrm {
    final class KeyRequest {
        private final byte[] data;
        private final String defaultUrl;

        public KeyRequest(byte[] data, String defaultUrl) {
            this.data = data;
            this.defaultUrl = defaultUrl;
        }

        public byte[] getData() {
            return data;
        }

        public String getDefaultUrl() {
            return defaultUrl;
        }
    }

    interface ProvisionRequest {
        byte[] getData();

        String getDefaultUrl();
    }
}
