/*
 * Starts MainActivity under Robolectric and prints the URL its WebView loaded along with the
 * JavaScript interface object registered under MainActivity.BRIDGE_NAME.
 */
package com.bramedor.tvwrapper;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's launcher: starts MainActivity under Robolectric and prints what it loaded. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        // The interface is printed through its toString, and it prints as null if nothing is
        // registered under that name.
        System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl()
                + " with bridge \"" + MainActivity.BRIDGE_NAME + "\": "
                + shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME));
    }
}
