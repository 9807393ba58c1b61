/*
 * Hosts the web app in a WebView and lets the page drive the native video player, analytics,
 * payments and recommendation settings. The page calls methods on the Bridge object, which passes
 * them to the ExoPlayerAdapter, Payment or shared preferences. Calls that touch the player or
 * analytics are posted to the UI thread. Answers flow back the other way: adapter events and
 * payment results become JSON and run as page functions through callPage. The lifecycle stalls,
 * resumes and releases the player, and onDestroy also releases any analytics the page set up.
 */
package com.bramedor.tvwrapper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.bramedor.tvwrapper.IVideoAdapter.IVideoAdapterListener;
import com.bramedor.tvwrapper.helpers.JsonStringMap;
import com.bramedor.tvwrapper.iap.Payment;
import com.bramedor.tvwrapper.recommendations.RecommendationItem;
import com.bramedor.tvwrapper.recommendations.UpdateRecommendationsService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Shows the web app over the video view. The page drives the native parts through the
 * "TVWrapper" bridge and is answered through its onVideoAdapterEvent and onPaymentResult
 * functions.
 */
public class MainActivity extends Activity {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * The page reaches the bridge as a global JavaScript object with this name.
     */
    static final String BRIDGE_NAME = "TVWrapper";

    /**
     * A single Gson instance turns every adapter event sent to the page into JSON.
     */
    private final Gson gson = new Gson();
    private WebView webView;
    private ExoPlayerAdapter videoAdapter;
    /**
     * Stays null until the page calls setAnalyticsSettings with settings that start a client.
     */
    private IVideoAnalytics videoAnalytics;
    private Payment payment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = (WebView) findViewById(R.id.web_view);

        // The adapter draws into the video frame from the layout.
        videoAdapter = new ExoPlayerAdapter(this, findViewById(R.id.video_frame));
        // Each adapter event reaches the page's onVideoAdapterEvent as a JSON object; Gson leaves
        // null fields out, so a state change becomes
        // onVideoAdapterEvent({"kind":"STATE_CHANGE","state":"PLAYING","currentMS":0,"endMS":60000}).
        videoAdapter.addEventListener(new IVideoAdapterListener() {
            @Override
            public void handleVideoAdapterEvent(VideoAdapterEvent event) {
                callPage("onVideoAdapterEvent", gson.toJson(event));
            }
        });

        // Success and both failure overloads all go through sendPaymentResult, so the page gets
        // one shape of result object.
        payment = new Payment(this, new Payment.PaymentResultListener() {
            @Override
            public void onSuccess() {
                sendPaymentResult(true, null, null);
            }

            @Override
            public void onFail(Payment.FailReason reason) {
                sendPaymentResult(false, reason, null);
            }

            @Override
            public void onFail(Payment.FailReason reason, String message) {
                sendPaymentResult(false, reason, message);
            }
        });

        // JavaScript is enabled and the bridge added before loadUrl, so the first page can already
        // use the bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        webView.loadUrl(getStartUrl(getIntent()));
    }

    /**
     * The deep link of the recommendation that started the app, else the web app's start page.
     */
    private static String getStartUrl(Intent intent) {
        // When the "Recommendation" extra is missing, or has no deep link, the app falls back to
        // the start URL of the debug or release build.
        RecommendationItem item = (RecommendationItem) intent.getSerializableExtra("Recommendation");
        if (item != null && item.getDeepLinkUrl() != null) {
            return item.getDeepLinkUrl();
        }
        return BuildConfig.DEBUG ? BuildConfig.STV_DEBUG_URL : BuildConfig.STV_PROD_URL;
    }

    /**
     * Builds the argument for onPaymentResult and leaves out reason and message when they are
     * null, e.g. success gives {"success":true}.
     */
    private void sendPaymentResult(boolean success, Payment.FailReason reason, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("success", success);
        if (reason != null) {
            result.addProperty("reason", reason.name());
        }
        if (message != null) {
            result.addProperty("message", message);
        }
        callPage("onPaymentResult", result.toString());
    }

    private void callPage(String function, String json) {
        // The JSON is put straight into the call as an object literal, e.g.
        // onPaymentResult({"success":true}).
        final String script = function + "(" + json + ")";
        // Callers can be off the UI thread, for example bridge methods, and evaluateJavascript
        // must run on it, so the call is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    private void startRecommendationsUpdate() {
        // Called after every bridge method that changes the recommendation preferences.
        startService(new Intent(this, UpdateRecommendationsService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stalls the player while the activity is in the background; onResume resumes it.
        videoAdapter.stall();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoAdapter.resume(false);
    }

    @Override
    protected void onDestroy() {
        // The player is released before the analytics, and both before super.onDestroy.
        videoAdapter.release();
        if (videoAnalytics != null) {
            videoAnalytics.release();
        }
        super.onDestroy();
    }

    /**
     * The page's calls arrive on the WebView's own thread; those that change the player run on
     * the UI thread.
     */
    public class Bridge {
        /**
         * Runs on the WebView's thread, so the arguments are captured as finals and the load is
         * posted to the UI thread; it returns before loading starts.
         */
        @JavascriptInterface
        public void load(final String url, final int loadState, final int currentMS,
                         final int totalMS, final String metaDataJson) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoAdapter.load(url, loadState, currentMS, totalMS, metaDataJson);
                }
            });
        }

        @JavascriptInterface
        public void seekTo(final int seconds) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoAdapter.seekTo(seconds);
                }
            });
        }

        @JavascriptInterface
        public void play() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoAdapter.play();
                }
            });
        }

        @JavascriptInterface
        public void pause() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoAdapter.pause();
                }
            });
        }

        @JavascriptInterface
        public void stop() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoAdapter.stop();
                }
            });
        }

        @JavascriptInterface
        public void togglePlay() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoAdapter.togglePlay();
                }
            });
        }

        @JavascriptInterface
        public void fireTvPause() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoAdapter.fireTvPause();
                }
            });
        }

        @JavascriptInterface
        public void changeLanguage(final int index) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoAdapter.changeLanguage(index);
                }
            });
        }

        /**
         * The time and playing getters read the adapter on the bridge thread and return the value
         * to the page at once, unlike the posted calls above.
         */
        @JavascriptInterface
        public int getStartTime() {
            return videoAdapter.getStartTime();
        }

        @JavascriptInterface
        public int getCurrentTime() {
            return videoAdapter.getCurrentTime();
        }

        @JavascriptInterface
        public int getEndTime() {
            return videoAdapter.getEndTime();
        }

        @JavascriptInterface
        public boolean isPlaying() {
            return videoAdapter.isPlaying();
        }

        /**
         * The Conviva settings as a flat JSON object of strings: customerKey and gatewayUrl.
         * Without a customer key the player goes on without analytics.
         */
        @JavascriptInterface
        public void setAnalyticsSettings(String json) {
            // The JSON is parsed on the bridge thread; only building the client and swapping it in
            // run on the UI thread.
            final JsonStringMap settings = new JsonStringMap();
            settings.parse(json);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        IVideoAnalytics analytics = new ConvivaVideoAnalytics(MainActivity.this,
                                settings.getValue("customerKey"), settings.getValue("gatewayUrl"));
                        // The adapter gets the new analytics before the old one is released, so it
                        // never holds a released instance.
                        videoAdapter.setVideoAnalytics(analytics);
                        if (videoAnalytics != null) {
                            videoAnalytics.release();
                        }
                        videoAnalytics = analytics;
                    } catch (IVideoAnalytics.AnalyticsInitException e) {
                        Log.w(TAG, "Analytics are off");
                    }
                }
            });
        }

        @JavascriptInterface
        public void purchase(String productId) {
            // The payment calls run on the bridge thread and are not posted to the UI thread.
            payment.purchase(productId);
        }

        @JavascriptInterface
        public void setCustomerData(String json) {
            payment.setCustomerData(MainActivity.this, json);
        }

        @JavascriptInterface
        public void updatePurchases() {
            payment.update();
        }

        @JavascriptInterface
        public void refreshProductData() {
            payment.refreshProductData();
        }

        @JavascriptInterface
        public void processTransactions() {
            payment.processTransactions(MainActivity.this);
        }

        @JavascriptInterface
        public void setSignedIn(boolean signedIn) {
            // The sign-in state updates the broadcast capabilities and turns recommendations on or
            // off in SHAREDPREFS, then triggers an update.
            CapabilityRequestReceiver.broadcastCapabilities(MainActivity.this, signedIn);
            getSharedPreferences("SHAREDPREFS", MODE_PRIVATE).edit()
                    .putBoolean("RecommendationsEnabled", signedIn).commit();
            startRecommendationsUpdate();
        }

        @JavascriptInterface
        public void setAmazonPartnerId(String partnerId) {
            CapabilityRequestReceiver.storeAmazonPartnerId(MainActivity.this, partnerId);
        }

        @JavascriptInterface
        public void setRecommendationFeeds(String json) {
            // The feeds JSON is stored as given, without parsing, and committed before the update
            // starts.
            getSharedPreferences("SHAREDPREFS", MODE_PRIVATE).edit()
                    .putString("RecommendationFeeds", json).commit();
            startRecommendationsUpdate();
        }
    }
}
