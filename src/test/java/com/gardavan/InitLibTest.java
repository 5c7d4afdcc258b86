/*
 * Checks InitLib against the local VendorServer. getConfig answers the cached config, empty in a
 * fresh process, and a fresh one arrives later. loadFreshConfig works only off the main thread,
 * and the advertiser info is posted once per instance. Conversions are reported with the config's
 * ids for the first run and for a completed video ad. Each test begins with Host.start, which
 * clears only the singletons, so a config cached earlier in the same test survives a second start.
 * The @After hook stops the server so the next test can bind port 443 again.
 */
package com.gardavan;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import example.vendor.VendorServer;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mobilytics.ads.AdsManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitLibTest {
    private static final String CONFIG = "{\"conversion_tracking_app_id\":\"app-7\","
            + "\"conversion_tracking_first_run_conv_id\":\"first-7\","
            + "\"conversion_tracking_videoad_played_conv_id\":\"video-7\"}";
    private static final String REPORTER = "AdWordsConversionReporter";

    private final Context context = RuntimeEnvironment.getApplication();
    private VendorServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * loadFreshConfig throws IllegalStateException on the main thread, where the test body runs,
     * so each load goes to a new single-thread executor.
     */
    private static Future<JSONObject> loadOffMainThread(final InitLib lib) {
        return Executors.newSingleThreadExecutor().submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                return lib.loadFreshConfig();
            }
        });
    }

    @Test
    public void getConfigAnswersCachedConfigAndCachesFreshOne() throws Exception {
        server = Host.start(context, CONFIG, false);
        InitLib lib = InitLib.getInstance(context);
        // A fresh process has nothing cached, so the first answer is empty.
        assertEquals(0, lib.getConfig().length());
        assertEquals("app-7", Host.awaitConfig(lib).getString("conversion_tracking_app_id"));

        // with the server's config gone, a new process answers the cached one
        server.stop();
        // The second start clears the singletons but not the cache, and this server has no config,
        // so what follows can only come from the cache.
        server = Host.start(context, null, false);
        lib = InitLib.getInstance(context);
        // Comparing toString with CONFIG relies on Android's JSONObject keeping key order and
        // printing compactly.
        assertEquals(CONFIG, lib.getConfig().toString());
        // The server answers 404 here, so the fresh load falls back to the cached text too.
        assertEquals(CONFIG, loadOffMainThread(lib).get().toString());
    }

    @Test
    public void loadFreshConfigAnswersServerConfigOffMainThreadOnly() throws Exception {
        server = Host.start(context, CONFIG, false);
        InitLib lib = InitLib.getInstance(context);
        assertEquals(CONFIG, loadOffMainThread(lib).get().toString());
        try {
            // Called on the main thread, so it must throw; fail() catches a load that returns
            // instead.
            lib.loadFreshConfig();
            fail();
        } catch (IllegalStateException expected) {
            // on the main thread
        }
    }

    @Test
    public void overlappingLoadsEachAnswerServerConfig() throws Exception {
        // The body is 31 prefix bytes, 8192 'a's and 2 closing bytes: 8225 bytes, which the server
        // sends as 9 chunks of up to 1024.
        StringBuilder config = new StringBuilder("{\"conversion_tracking_app_id\":\"");
        for (int i = 0; i < 8192; i++) {
            config.append('a');
        }
        server = Host.start(context, config.append("\"}").toString(), false);
        // At 100 ms before each chunk the whole body takes about 900 ms.
        server.millisPerKilobyte = 100;
        InitLib lib = InitLib.getInstance(context);
        // the second load starts when the first has most of its config
        Future<JSONObject> first = loadOffMainThread(lib);
        // By 700 ms about 7 of the 9 chunks have arrived, so the second load overlaps the first's
        // read and both must still see the whole body.
        Thread.sleep(700);
        Future<JSONObject> second = loadOffMainThread(lib);
        assertEquals(config.toString(), first.get().toString());
        assertEquals(config.toString(), second.get().toString());
    }

    @Test
    public void loadFreshConfigWithoutServerConfigOrCacheIsEmpty() throws Exception {
        server = Host.start(context, null, false);
        // With a 404 from the server and nothing cached, the load answers an empty object rather
        // than null or an exception.
        assertEquals(0, loadOffMainThread(InitLib.getInstance(context)).get().length());
    }

    @Test
    public void getConfigPostsAdvertiserInfoOnce() throws Exception {
        server = Host.start(context, CONFIG, false);
        InitLib lib = InitLib.getInstance(context);
        // getConfig alone triggers the advertiser post; 36 is the length of the UUID string the
        // stub advertising-id client gives.
        lib.getConfig();
        JSONObject posted = new JSONObject(server.advertiserPosts.poll(10, SECONDS));
        assertEquals(Host.ANDROID_ID, posted.getString("android_id"));
        assertEquals(36, posted.getString("advertiser_id").length());

        // The pause lets any second post arrive before the 1 s poll, so a second getConfig on the
        // same instance is shown to post nothing.
        Thread.sleep(500);
        lib.getConfig();
        assertNull(server.advertiserPosts.poll(1, SECONDS));
    }

    @Test
    public void reportConversionReportsFirstRunWithConfigIds() throws Exception {
        server = Host.start(context, CONFIG, false);
        InitLib.getInstance(context).reportConversion();
        // The reporter stub logs app id, conversion id, value and repeatable, so this checks the
        // first run goes out with 0.00 and true.
        assertEquals(Collections.singletonList("report app-7 first-7 0.00 true"), Host.logs(REPORTER, 1));
    }

    @Test
    public void reportConversionWithoutConversionIdReportsNothing() throws Exception {
        // An app id but no first-run conversion id.
        server = Host.start(context, "{\"conversion_tracking_app_id\":\"app-7\"}", false);
        InitLib.getInstance(context).reportConversion();
        // Waiting for the config request and then 500 ms gives a report time to appear; count 0
        // makes logs return without waiting.
        assertNotNull(server.configRequests.poll(10, SECONDS));
        Thread.sleep(500);
        assertTrue(Host.logs(REPORTER, 0).isEmpty());
    }

    @Test
    public void completedVideoAdReportsItsConversion() throws Exception {
        // true: the app-name meta-data is what gets InitLib's ad listener registered, as the last
        // test shows.
        server = Host.start(context, CONFIG, true);
        InitLib.getInstance(context);
        // The stub plays each listener through onStart, onAdComplete and onAdClose, which should
        // yield the video conversion.
        AdsManager.getInstance().showAd();
        assertEquals(Collections.singletonList("report app-7 video-7 0.00 true"), Host.logs(REPORTER, 1));
    }

    @Test
    public void withoutAppNameMetaDataNoAdListenerIsRegistered() throws Exception {
        server = Host.start(context, CONFIG, false);
        InitLib.getInstance(context);
        AdsManager.getInstance().showAd();
        // No config request within 1 s shows that neither getInstance nor showAd set any loading
        // going.
        assertNull(server.configRequests.poll(1, SECONDS));
    }
}
