// Stand-in for ExoPlayer 1.x's upstream.HttpDataSource (not served by any registry here): only its
// exception for a bad response code.
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface HttpDataSource {
    final class InvalidResponseCodeException extends IOException {
        public InvalidResponseCodeException(int responseCode, String url) {
            super("Response code: " + responseCode + " for " + url);
        }
    }
}
