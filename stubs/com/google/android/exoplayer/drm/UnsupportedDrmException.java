// Stand-in for ExoPlayer 1.x's drm.UnsupportedDrmException (not served by any registry here).
package com.google.android.exoplayer.drm;

/** The device can't play a stream protected by the requested DRM scheme. */
public final class UnsupportedDrmException extends Exception {
}
