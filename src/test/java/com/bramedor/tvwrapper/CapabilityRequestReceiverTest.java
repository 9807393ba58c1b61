/*
 * Checks that the app answers the launcher's capability-request broadcast with a capabilities
 * broadcast that describes the sign-in state. It also checks that bridge calls from the page send
 * a fresh broadcast only when a value actually changes. Sent broadcasts are read back through
 * Robolectric's shadow application. After each request the main looper must be idled so that the
 * receiver has run before the list is read.
 */
package com.bramedor.tvwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CapabilityRequestReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns every capabilities broadcast sent so far, oldest first, because the shadow keeps all
     * of the app's broadcasts for the whole test.
     */
    private List<Intent> capabilities() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.amazon.device.CAPABILITIES".equals(intent.getAction()))
                .collect(Collectors.toList());
    }

    /**
     * Throws if no capabilities broadcast has been sent yet, so callers must send or trigger one
     * first.
     */
    private Intent lastCapabilities() {
        List<Intent> sent = capabilities();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void answersTheLaunchersRequestWithTheSignInState() {
        app.sendBroadcast(new Intent("com.amazon.device.REQUEST_CAPABILITIES"));
        // Receivers are dispatched on the main looper, so without this idle no reply would exist
        // yet.
        shadowOf(Looper.getMainLooper()).idle();
        Intent signedOut = lastCapabilities();
        assertEquals("com.amazon.tv.launcher", signedOut.getPackage());
        assertEquals(MainActivity.class.getCanonicalName(),
                signedOut.getStringExtra("amazon.intent.extra.SIGNIN_INTENT_CLASS"));
        assertEquals(BuildConfig.DEFAULT_AMAZON_PARTNER_ID,
                signedOut.getStringExtra("amazon.intent.extra.PARTNER_ID"));
        assertEquals("StreamCo", signedOut.getStringExtra("amazon.intent.extra.DISPLAY_NAME"));

        // Starting the activity is the only way the test reaches the page's bridge, and sign-in
        // changes go through that bridge.
        MainActivity.Bridge bridge = MainActivityTest.bridge(Robolectric.setupActivity(MainActivity.class));
        bridge.setSignedIn(true);
        app.sendBroadcast(new Intent("com.amazon.device.REQUEST_CAPABILITIES"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent signedIn = lastCapabilities();
        assertEquals(BuildConfig.APPLICATION_ID, signedIn.getStringExtra("amazon.intent.extra.PLAY_INTENT_PACKAGE"));
        assertEquals(536870912, signedIn.getIntExtra("amazon.intent.extra.PLAY_INTENT_FLAGS", 0));
        // Once signed in, the reply carries play-intent extras and leaves out the sign-in class.
        assertNull(signedIn.getStringExtra("amazon.intent.extra.SIGNIN_INTENT_CLASS"));

        // Counts broadcasts before the partner ID changes. Setting the same ID twice must add
        // exactly one broadcast, so a repeated value sends nothing.
        int sent = capabilities().size();
        bridge.setAmazonPartnerId("partner-2");
        bridge.setAmazonPartnerId("partner-2");
        assertEquals(sent + 1, capabilities().size());
        assertEquals("partner-2", lastCapabilities().getStringExtra("amazon.intent.extra.PARTNER_ID"));

        // Neither an empty partner ID nor signing out adds a broadcast here, so the count stays at
        // sent + 1.
        bridge.setAmazonPartnerId("");
        bridge.setSignedIn(false);
        assertEquals(sent + 1, capabilities().size());
    }
}
