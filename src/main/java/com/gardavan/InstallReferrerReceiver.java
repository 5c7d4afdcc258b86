/*
 * Handles Play Store install-referrer broadcasts. It takes every click_id parameter from the
 * URL-decoded referrer and posts each one to a server after a delay set by the config. The same
 * intent then goes to the ad library's IR receiver when the meta-data check allows it, and to
 * Google Analytics' campaign receiver if that class is present. The postback host and delay come
 * from InitLib's config. InitLib's instance is fetched here in onReceive, on the main thread, as
 * getInstance requires.
 */
package com.gardavan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Postback receiver.
 * Receives install referrer broadcasts and posts the click id they carry to the server
 * in a background thread.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
    private static final String TAG = InstallReferrerReceiver.class.getSimpleName();
    private static final String CLICK_BACK_PATH = "/click";
    private static final String CONFIG_POSTBACK_DELAY = "postback_delay_seconds";
    private static final String CONFIG_POSTBACK_URL = "postback_url";

    @Override
    public final void onReceive(final Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // If the referrer carries a click id then post it to the server.
        if ("com.android.vending.INSTALL_REFERRER".equalsIgnoreCase(intent.getAction())) {
            try {
                // The data contents include referrer key value.
                String referrer = intent.getStringExtra("referrer");
                // decode the referrer string
                if (referrer != null) {
                    // The whole referrer is decoded before it is split. For example,
                    // "utm_source%3Dx%26click_id%3Dabc" becomes "utm_source=x&click_id=abc" and
                    // gives the clickId "abc".
                    String decoded = URLDecoder.decode(referrer, "UTF-8");
                    String[] params = decoded.split("&");
                    for (String param : params) {
                        // The prefix match is exact and case-sensitive. Each matching parameter
                        // starts its own postback thread, so a repeated click_id is posted more
                        // than once.
                        if (param.startsWith("click_id=")) {
                            // post click data in background thread
                            String clickId = param.substring("click_id=".length());
                            sendClickPostback(context, clickId);
                        }
                    }
                }
            } catch (Exception ex) {
                // A parsing failure is only logged, and the forwarding steps below still run.
                Log.w(TAG, ex);
            }

            if (MetaDataChecker.hasAppNameMetadata(context)) {
                // dispatch data to IR module of ad network
                AdsHelper.dispatchReceive(context, intent);
            }

            // Forward the broadcast to Google's campaign tracking receiver.
            forwardToGmsReceiver(context, intent);
        }
    }

    /**
     * Forward the broadcast to Google Analytics' CampaignTrackingReceiver via reflection,
     * if it is available.
     */
    private void forwardToGmsReceiver(Context context, Intent intent) {
        try {
            Class<?> cls = Class.forName("com.google.android.gms.analytics.CampaignTrackingReceiver");
            Object receiver = cls.newInstance();
            Method method = cls.getMethod("onReceive", Context.class, Intent.class);
            method.invoke(receiver, context, intent);
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
    }

    /**
     * Send click data to our server in background thread.
     */
    private void sendClickPostback(final Context context, final String clickId) {
        // Obtained on the calling thread, because getInstance throws anywhere other than the main
        // thread.
        final InitLib initLib = InitLib.getInstance(context.getApplicationContext());
        new Thread(new Runnable() {
            @SuppressWarnings({"ConstantConditions", "UnusedAssignment", "ControlFlowStatementWithoutBraces", "StatementWithEmptyBody"})
            @Override
            public void run() {
                final int TRY_COUNT = 3;

                // measure how long loading the config takes
                long start = System.currentTimeMillis();
                JSONObject config = initLib.loadFreshConfig();
                // The whole seconds spent loading are taken off the configured delay, so the total
                // wait stays close to that delay. For example, the default of 15 with a 4-second
                // load means an 11-second sleep.
                int delaySeconds = (int) (System.currentTimeMillis() - start)/1000;
                if (config == null) {
                    // fall back to the current config
                    config = initLib.getConfig();
                }
                int postbackDelay = config.optInt(CONFIG_POSTBACK_DELAY, 15) - delaySeconds;
                String host = config.optString(CONFIG_POSTBACK_URL, "api.vendor.example/api/v2");

                // delay postback
                if (postbackDelay >= 0) {
                    try {
                        Thread.sleep(postbackDelay * 1000);
                    } catch (InterruptedException ex) {
                        Log.w(TAG, ex);
                    }
                }

                String androidId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String packageName = context.getPackageName();
                String data;
                try {
                    data = new JSONObject()
                            .put("click_id", clickId)
                            .put("android_id", String.valueOf(androidId))
                            .put("package_name", packageName)
                            .toString();
                } catch (JSONException ex) {
                    Log.w(TAG, ex);
                    return;
                }

                // http urlConnection
                HttpsURLConnection urlConnection = null;
                int count = 0;
                // Makes up to three attempts, one second apart. A 200 response ends the loop by
                // setting count to TRY_COUNT; any other status or an exception uses up one
                // attempt.
                while (count < TRY_COUNT) {
                    try {
                        urlConnection = (HttpsURLConnection) new URL("https://" + host + CLICK_BACK_PATH).openConnection();
                        urlConnection.setConnectTimeout(15 * 1000);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setDoOutput(true);
                        BufferedOutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                        out.write(PayloadCodec.encode(data));
                        out.flush();
                        out.close();

                        int responseCode = urlConnection.getResponseCode();
                        Log.d(TAG, "Response Code: " + responseCode);
                        if (responseCode == 200) {
                            count = TRY_COUNT;
                        } else {
                            // wait before retry
                            Thread.sleep(1000);
                            count++;
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, ex);
                        try {
                            // wait before retry
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.w(TAG, e);
                        }
                        count++;
                    } finally {
                        // Disconnects after every attempt, the successful one included.
                        if (urlConnection != null)
                            urlConnection.disconnect();
                    }
                }
            }
        }).start();
    }
}
