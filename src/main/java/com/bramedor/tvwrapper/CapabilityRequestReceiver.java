/*
 * Tells the Amazon TV launcher how to open this app by sending it a capabilities broadcast. Any
 * broadcast this receiver gets triggers a resend built from stored state, storeAmazonPartnerId
 * resends only when the stored partner ID changes, and callers that know the sign-in state pass it
 * to broadcastCapabilities, which saves it. The partner ID and sign-in flag are shared through the
 * private "wrapper" preferences, so each send reflects the latest stored values.
 */
package com.bramedor.tvwrapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class CapabilityRequestReceiver extends BroadcastReceiver {

    public static final String TAG = CapabilityRequestReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        broadcastCapabilities(context, null);
    }

    /**
     * Store the Amazon partner ID.
     * Check if the partner ID has changed, if it has then broadcast the current capabilities again
     * @param context Any android context
     * @param partnerId The Amazon partner ID for this instance of the app
     */
    static void storeAmazonPartnerId(Context context, String partnerId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("wrapper", Context.MODE_PRIVATE);
        String currentPartnerId = sharedPreferences.getString("amazon_partner_id", "");
        // commit() writes synchronously, so broadcastCapabilities already reads the new ID; since
        // the old value defaults to "", the first store of any non-empty ID always triggers a
        // broadcast.
        sharedPreferences.edit().putString("amazon_partner_id", partnerId).commit();
        if (!partnerId.equals(currentPartnerId))
            broadcastCapabilities(context, null);
    }

    /**
     * A null isSignedIn means reuse the stored flag, or false if none was ever stored; a non-null
     * value is saved first so later null calls reuse it.
     */
    static void broadcastCapabilities(Context context, Boolean isSignedIn) {

        Intent capabilitiesIntent = new Intent();
        capabilitiesIntent.setPackage("com.amazon.tv.launcher");
        capabilitiesIntent.setAction("com.amazon.device.CAPABILITIES");

        SharedPreferences sharedPreferences = context.getSharedPreferences("wrapper", Context.MODE_PRIVATE);

        if (isSignedIn != null) {
            // The function has been called to update our capabilities
            sharedPreferences.edit().putBoolean("user_is_signed_in", isSignedIn).commit();
        }
        else {
            // No sign-in state was given, so use the stored one
            isSignedIn = sharedPreferences.getBoolean("user_is_signed_in", false);
        }

        // The build default applies only when no ID was ever stored; an explicitly stored empty ID
        // stops the broadcast.
        String partnerId = sharedPreferences.getString("amazon_partner_id", BuildConfig.DEFAULT_AMAZON_PARTNER_ID);
        if (partnerId.equals(""))
        {
            Log.i(TAG, "No Amazon partner ID was found, not broadcasting capabilities");
            return;
        }

        // Signed-in users get PLAY extras so the launcher can start playback; otherwise SIGNIN
        // extras point it at the same MainActivity, both with single-top so an instance already on
        // top is reused.
        if (isSignedIn) {
            capabilitiesIntent.putExtra("amazon.intent.extra.PLAY_INTENT_ACTION", "android.intent.action.VIEW");
            capabilitiesIntent.putExtra("amazon.intent.extra.PLAY_INTENT_PACKAGE", BuildConfig.APPLICATION_ID);
            capabilitiesIntent.putExtra("amazon.intent.extra.PLAY_INTENT_CLASS", MainActivity.class.getCanonicalName());
            capabilitiesIntent.putExtra("amazon.intent.extra.PLAY_INTENT_FLAGS", Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        else {
            capabilitiesIntent.putExtra("amazon.intent.extra.SIGNIN_INTENT_ACTION", "android.intent.action.VIEW");
            capabilitiesIntent.putExtra("amazon.intent.extra.SIGNIN_INTENT_PACKAGE", BuildConfig.APPLICATION_ID);
            capabilitiesIntent.putExtra("amazon.intent.extra.SIGNIN_INTENT_CLASS", MainActivity.class.getCanonicalName());
            capabilitiesIntent.putExtra("amazon.intent.extra.SIGNIN_INTENT_FLAGS", Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        capabilitiesIntent.putExtra("amazon.intent.extra.PARTNER_ID", partnerId);
        capabilitiesIntent.putExtra("amazon.intent.extra.DISPLAY_NAME", context.getResources().getString(R.string.app_name));
        context.sendBroadcast(capabilitiesIntent);
    }
}
