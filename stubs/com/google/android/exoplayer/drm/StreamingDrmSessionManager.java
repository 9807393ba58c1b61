// Stand-in for ExoPlayer 1.x's drm.StreamingDrmSessionManager (not served by any registry here).
// There is no content decryption module: opening a session makes one key request, with the head of
// the stream as its init data, through the stream's MediaDrmCallback.
package com.google.android.exoplayer.drm;

import android.os.Handler;

import java.util.UUID;

public class StreamingDrmSessionManager {
    public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    public static final UUID PLAYREADY_UUID = new UUID(0x9A04F07998404286L, 0xAB92E65BE0885F95L);

    public interface EventListener {
        void onDrmKeysLoaded();

        void onDrmSessionManagerError(Exception e);
    }

    private final UUID uuid;
    private final MediaDrmCallback callback;
    private final Handler eventHandler;
    private final EventListener eventListener;

    private StreamingDrmSessionManager(UUID uuid, MediaDrmCallback callback, Handler eventHandler,
                                       EventListener eventListener) {
        this.uuid = uuid;
        this.callback = callback;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    public static StreamingDrmSessionManager newWidevineInstance(MediaDrmCallback callback,
            Handler eventHandler, EventListener eventListener) throws UnsupportedDrmException {
        return new StreamingDrmSessionManager(WIDEVINE_UUID, callback, eventHandler, eventListener);
    }

    public static StreamingDrmSessionManager newPlayReadyInstance(MediaDrmCallback callback,
            Handler eventHandler, EventListener eventListener) throws UnsupportedDrmException {
        return new StreamingDrmSessionManager(PLAYREADY_UUID, callback, eventHandler, eventListener);
    }

    /** Runs on the player's background thread; a failed key request is thrown on. */
    public void open(byte[] initData) throws Exception {
        try {
            callback.executeKeyRequest(uuid, new ExoMediaDrm.KeyRequest(initData, ""));
        } catch (final Exception e) {
            eventHandler.post(new Runnable() {
                @Override public void run() {
                    eventListener.onDrmSessionManagerError(e);
                }
            });
            throw e;
        }
        eventHandler.post(new Runnable() {
            @Override public void run() {
                eventListener.onDrmKeysLoaded();
            }
        });
    }
}
