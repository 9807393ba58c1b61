// Stand-in for the Conviva SDK's Client (not served by any registry here): an analytics service, so
// this only keeps and logs what it is told and sends nothing.
package com.conviva.api;

import android.util.Log;

import com.conviva.api.player.PlayerStateManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Session keys count up from 0. The metadata map is used only to mark unknown keys in the log, and
 * the managers passed to attachPlayer and releasePlayerStateManager are ignored.
 */
public class Client {
    static final String TAG = "Conviva";
    public static final int NO_SESSION_KEY = -2;

    public enum ErrorSeverity { FATAL, WARNING }

    private final Map<Integer, ContentMetadata> sessions = new HashMap<>();
    private int nextSessionKey;

    public Client(ClientSettings settings, SystemSettings systemSettings) {
        Log.i(TAG, "client started, gateway " + settings.gatewayUrl + ", log level "
                + systemSettings.logLevel);
    }

    public int createSession(ContentMetadata metadata) {
        int sessionKey = nextSessionKey++;
        sessions.put(sessionKey, metadata);
        Log.i(TAG, "session " + sessionKey + " created: " + metadata);
        return sessionKey;
    }

    public PlayerStateManager getPlayerStateManager() {
        return new PlayerStateManager();
    }

    /**
     * The manager is dropped, so nothing a player reports is tied to this session, whereas the SDK
     * links the two for reporting.
     */
    public void attachPlayer(int sessionKey, PlayerStateManager playerStateManager) {
        Log.i(TAG, "session " + sessionKey + " player attached" + known(sessionKey));
    }

    public void detachPlayer(int sessionKey) {
        Log.i(TAG, "session " + sessionKey + " player detached" + known(sessionKey));
    }

    public void cleanupSession(int sessionKey) {
        Log.i(TAG, "session " + sessionKey + " ended" + known(sessionKey));
        sessions.remove(sessionKey);
    }

    public void releasePlayerStateManager(PlayerStateManager playerStateManager) {
        Log.i(TAG, "player state manager released");
    }

    public void release() {
        sessions.clear();
        Log.i(TAG, "client released");
    }

    private String known(int sessionKey) {
        return sessions.containsKey(sessionKey) ? "" : " (no such session)";
    }
}
