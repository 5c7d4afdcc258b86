/*
 * Fetches a JSON config for the app's package from a server, caches it in private
 * SharedPreferences, and uses it to report conversions through the AdWords conversion reporter.
 * There is one instance, created on the main thread. getConfig returns the latest or cached config
 * at once, while a background thread reloads it and posts the result back through a main-looper
 * Handler, so config and fetching are only written on the main thread. loadFreshConfig is the
 * blocking path for background work and falls back to the cache on any failure. Each getConfig
 * call also tries to post the Android ID and advertising ID, which is sent once for each distinct
 * pair.
 */
package com.gardavan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.google.ads.conversiontracking.AdWordsConversionReporter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main property initialization client.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class InitLib {
    private static final String TAG = InitLib.class.getSimpleName();
    private static final String CONFIG_PATH = "/api/v2/config?package=";
    private static final String ADVERTISER_BACK_PATH = "/api/v2/advertiser";
    // Name of the private SharedPreferences file that holds both the cached config and the last
    // advertiser body that was sent.
    private static final String PREFS_KEY = "ksjdfskhview4654y534346un3i4ugn3";
    private static final String PREFS_CONFIG_KEY = "ekrhgawpermgei7t34bh6b3oih63845";
    private static final String PREFS_ADVERTISER_KEY = "hkhkfgh83434t3t9j09gjkgnsjkbdfhvjwblek";
    private static final String CONFIG_CONVERSION_APP_ID = "conversion_tracking_app_id";
    private static final String CONFIG_FIRST_RUN_CONVERSION_ID = "conversion_tracking_first_run_conv_id";
    private static final String CONFIG_VIDEO_COMPLETE_CONVERSION_ID = "conversion_tracking_videoad_played_conv_id";
    // 64 KiB; loadFreshConfig reads the whole response into one buffer of this size.
    private static final int READ_BUFFER_SIZE = 65536;

    // Returned by loadCachedConfig when there is no usable cache, so that path never yields null;
    // every such call shares this one instance.
    private static final JSONObject EMPTY_CONFIG = new JSONObject();

    // Set lazily by getInstance, which only runs on the main thread, so no locking is used.
    private static InitLib instance;
    // Brings background fetch results back to the main thread, which is where config and fetching
    // are written.
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context context;
    // Last config delivered by getConfig's background fetch; it stays null until the first fetch
    // completes.
    private JSONObject config;
    // True while a getConfig fetch is in flight, so repeated calls start at most one fetch thread.
    private boolean fetching;

    // The video-complete listener is registered here, once, when the single instance is built.
    private InitLib(Context ctx) {
        context = ctx;
        setupConversionTracking();
    }

    // Looks up the advertising ID through reflection, so this class loads without Play services.
    // Any failure, including a missing class, yields the empty string.
    private String fetchAdvertisingId(Context context) {
        String id = "";
        try {
            Class<?> cls = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method method = cls.getMethod("getAdvertisingIdInfo", Context.class);
            // getAdvertisingIdInfo is static, hence the null receiver.
            Object adInfo = method.invoke(null, context);
            cls = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
            method = cls.getMethod("getId");
            id = (String) method.invoke(adInfo);
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
        return id;
    }

    private void saveConfigToPrefs(JSONObject config) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_CONFIG_KEY, config.toString()).apply();
    }

    // Starts a new thread on every getConfig call. The stored copy of the last successful body
    // makes repeat calls return before any network use unless one of the IDs has changed.
    private void sendAdvertiserInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
                String androidId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String advertiserId = fetchAdvertisingId(context);
                // When either ID is unavailable nothing is sent or stored, so a later call tries
                // again.
                if (androidId.isEmpty() || advertiserId.isEmpty()) {
                    return;
                }

                // Built as a plain string so it can be compared exactly against the stored copy.
                // For example, IDs "a1" and "b2" give {"android_id":"a1","advertiser_id":"b2"}.
                String requestBody = "{"
                        + "\"android_id\":" + "\"" + androidId + "\","
                        + "\"advertiser_id\":" + "\"" + advertiserId + "\""
                        + "}";
                Log.d(TAG, requestBody);
                if (prefs.getString(PREFS_ADVERTISER_KEY, "").equals(requestBody)) {
                    return;
                }

                // http urlConnection
                BufferedOutputStream out = null;
                BufferedReader in = null;
                try {
                    HttpsURLConnection urlConnection = (HttpsURLConnection) new URL("https://api.vendor.example" + ADVERTISER_BACK_PATH).openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    out = new BufferedOutputStream(urlConnection.getOutputStream());
                    // The body is encoded with PayloadCodec rather than sent as raw text;
                    // loadFreshConfig reads its response back with PayloadCodec.decode.
                    out.write(PayloadCodec.encode(requestBody));
                    out.flush();
                    out.close();

                    // For an error status getInputStream throws, so the catch skips saving the
                    // body and the next getConfig call retries.
                    int responseCode = urlConnection.getResponseCode();
                    Log.d(TAG, "Response Code: " + responseCode);
                    // stream reader
                    in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    Log.d(TAG, "Response: " + response);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Saved only after the whole response has been read; this is what marks the
                    // pair as sent.
                    editor.putString(PREFS_ADVERTISER_KEY, requestBody).apply();
                } catch (Exception ex) {
                    Log.w(TAG, ex);
                } finally {
                    IoUtils.closeQuietly(out);
                    IoUtils.closeQuietly(in);
                }
            }
        }).start();
    }

    // A stored string that fails to parse is removed, so the warning is logged once rather than on
    // every call. That call and every later one then return EMPTY_CONFIG.
    private JSONObject loadCachedConfig() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs.contains(PREFS_CONFIG_KEY)) {
            try {
                return new JSONObject(prefs.getString(PREFS_CONFIG_KEY, "{}"));
            } catch (JSONException ex) {
                Log.w(TAG, ex);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(PREFS_CONFIG_KEY).apply();
            }
        }
        return EMPTY_CONFIG;
    }

    // Registers the ad-complete listener only when the manifest meta-data check passes. Each
    // completed ad then starts a thread that loads a fresh config and reports the video-complete
    // conversion id.
    private void setupConversionTracking() {
        if (MetaDataChecker.hasAppNameMetadata(context)) {
            AdsHelper.registerAdCompleteListener(new AdsHelper.AdCompleteCallback() {
                @Override
                public void onComplete() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject config = loadFreshConfig();

                                String appId = config.optString(CONFIG_CONVERSION_APP_ID, "");
                                String convId = config.optString(CONFIG_VIDEO_COMPLETE_CONVERSION_ID, "");
                                // Both ids come from the config, and if either is missing no
                                // report is made. For example, falling back to an empty cache
                                // skips the report without logging.
                                if (appId.isEmpty() || convId.isEmpty()) {
                                    return;
                                }

                                AdWordsConversionReporter.reportWithConversionId(
                                        context,
                                        appId,
                                        convId,
                                        "0.00", true);
                            } catch (Exception ex) {
                                Log.w(TAG, ex);
                            }
                        }
                    }).start();
                }
            });
        }
    }

    // Compares loopers rather than threads. A worker thread without a looper has a null myLooper,
    // so it fails this check and passes checkNotMainThread.
    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Current thread is not UI thread.");
        }
    }

    private static void checkNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Current thread is UI thread.");
        }
    }

    /**
     * Get property library instance.
     * Runs on UI thread.
     *
     * @param ctx Application context
     * @return Property library instance
     */
    public static InitLib getInstance(Context ctx) {
        // The first ctx is kept for the life of the process and later arguments are ignored, which
        // is why the receiver passes the application context.
        checkMainThread();
        if (instance == null) {
            instance = new InitLib(ctx);
        }
        return instance;
    }

    /**
     * Get properties config.
     * This method doesn't block calling thread. Instead it runs a background thread to load new
     * config from server and caches it when done, unless such a load is already running.
     * It returns the last loaded config, or the cached one if none was loaded yet.
     * <p>
     * Runs on UI thread.
     *
     * @return Property config
     * @see #loadFreshConfig()
     */
    public JSONObject getConfig() {
        // This check is what makes the unsynchronized reads and writes of fetching and config
        // hold.
        checkMainThread();
        // try to send advertiser id if not yet sent
        sendAdvertiserInfo();
        // load config from network for later use
        if (!fetching) {
            fetching = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final JSONObject freshConfig = loadFreshConfig();
                    // Posting back to the main thread lets config and fetching be written without
                    // a lock.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (freshConfig != null) {
                                config = freshConfig;
                                // A successful load replaces the stored cache, so later fallbacks
                                // see this config.
                                saveConfigToPrefs(freshConfig);
                            }
                            // Cleared after every fetch, so the next getConfig call may start
                            // another one.
                            fetching = false;
                        }
                    });
                }
            }).start();
        }
        // return latest loaded config, else the cached one
        return config != null ? config : loadCachedConfig();
    }

    /**
     * Load properties config synchronously.
     * Must not run on UI thread.
     * Falls back to the cached config if loading fails.
     *
     * @return Loaded properties
     */
    public JSONObject loadFreshConfig() {
        // Blocks for the whole network read, hence the ban on the main thread. The caller must
        // supply its own thread.
        checkNotMainThread();
        JSONObject config;
        URLConnection connection;
        BufferedInputStream input = null;
        byte[] readBuffer = new byte[READ_BUFFER_SIZE];
        try {
            connection = new URL("https://api.vendor.example" + CONFIG_PATH + context.getPackageName()).openConnection();
            input = new BufferedInputStream(connection.getInputStream());
            int readBytesTotal = 0;
            // read all bytes
            int readCount;
            // Each read fills the buffer from the next free offset until end of stream. For
            // example, reads of 4000 and then 1200 bytes leave readBytesTotal at 5200.
            while ((readCount = input.read(readBuffer, readBytesTotal, readBuffer.length - readBytesTotal)) != -1) {
                readBytesTotal += readCount;
            }
            // decode received data
            byte[] received = new byte[readBytesTotal];
            // Copies only the received bytes, so decode never sees the unused tail of the buffer.
            System.arraycopy(readBuffer, 0, received, 0, readBytesTotal);
            // A connection, decode or JSON failure all go to the catch and return the cached
            // config. This method never saves the config; only getConfig does.
            config = new JSONObject(PayloadCodec.decode(received));
        } catch (Exception ex) {
            Log.w(TAG, ex);
            // fall back to the cached config
            return loadCachedConfig();
        } finally {
            // Runs on the fallback return as well, so the stream is closed on every path.
            IoUtils.closeQuietly(input);
        }
        return config;
    }

    /**
     * Load properties and send conversion log to Google.
     * This method doesn't block calling thread.
     */
    public void reportConversion() {
        // background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The same flow as the video-complete listener, but it reports the first-run
                // conversion id. No thread check is done, so it can be called from any thread.
                try {
                    // first load fresh config from server.
                    JSONObject config = loadFreshConfig();

                    String appId = config.optString(CONFIG_CONVERSION_APP_ID, "");
                    String convId = config.optString(CONFIG_FIRST_RUN_CONVERSION_ID, "");
                    if (appId.isEmpty() || convId.isEmpty()) {
                        return;
                    }

                    AdWordsConversionReporter.reportWithConversionId(
                            context,
                            appId,
                            convId,
                            "0.00", true);
                } catch (Exception ex) {
                    Log.w(TAG, ex);
                }
            }
        }).start();
    }

}
