/*
 * Checks InstallReferrerReceiver on install-referrer broadcasts. A click_id in the URL-encoded
 * referrer is posted to the server after the config's postback delay, and is sent three times in
 * all while the answer isn't OK. The still-encoded referrer goes to the ad network's IR only when
 * the app has the app-name meta-data, and to Analytics in every case. Each test starts the server
 * through Host.start and stops it afterwards, and broadcasts are delivered by idling the main
 * looper.
 */
package com.gardavan;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import example.vendor.VendorServer;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {
    private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    private static final String ANALYTICS = "CampaignTrackingReceiver";

    private final Context context = RuntimeEnvironment.getApplication();
    private VendorServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private void broadcast(String action, String referrer) {
        // Robolectric queues the broadcast on the main looper; idle() runs onReceive before the
        // test looks at its effects.
        context.sendBroadcast(new Intent(action).putExtra("referrer", referrer));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void postsClickIdAfterConfigDelay() throws Exception {
        // A 1 s delay; the elapsed-time check below proves the post waited for it.
        server = Host.start(context, "{\"postback_delay_seconds\":1}", false);
        long start = System.currentTimeMillis();
        broadcast(INSTALL_REFERRER, "utm_source%3Da%26click_id%3Dabc");
        JSONObject click = new JSONObject(server.clickPosts.poll(10, SECONDS));
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals("abc", click.getString("click_id"));
        assertEquals(Host.ANDROID_ID, click.getString("android_id"));
        assertEquals(context.getPackageName(), click.getString("package_name"));
    }

    @Test
    public void retriesClickPostbackThreeTimesWithoutOk() throws Exception {
        server = Host.start(context, "{\"postback_delay_seconds\":0}", false);
        // Every click post is answered with 500, so the receiver keeps retrying.
        server.clickStatus = 500;
        broadcast(INSTALL_REFERRER, "click_id%3Dabc");
        for (int i = 0; i < 3; i++) {
            assertNotNull(server.clickPosts.poll(10, SECONDS));
        }
        // No fourth post within 2 s of the third.
        assertNull(server.clickPosts.poll(2, SECONDS));
    }

    @Test
    public void handsOnToAdNetworkAndAnalyticsWithoutClickId() throws Exception {
        server = Host.start(context, "{\"postback_delay_seconds\":0}", true);
        // The referrer is only utm_source=a, with no click id, so nothing is posted, yet both
        // hand-offs happen with the referrer still encoded.
        broadcast(INSTALL_REFERRER, "utm_source%3Da");
        // Count 0 makes logs return at once, so these checks rely on both hand-offs having
        // happened inside onReceive.
        assertEquals(Collections.singletonList("onReceive utm_source%3Da"), Host.logs("IR", 0));
        assertEquals(Collections.singletonList("onReceive utm_source%3Da"), Host.logs(ANALYTICS, 0));
        assertNull(server.clickPosts.poll(1, SECONDS));
    }

    @Test
    public void withoutAppNameMetaDataOnlyAnalyticsGetsIt() throws Exception {
        // false leaves the app without the app-name meta-data, so IR isn't called; a null config
        // means the server answers 404.
        server = Host.start(context, null, false);
        broadcast(INSTALL_REFERRER, "utm_source%3Da");
        assertTrue(Host.logs("IR", 0).isEmpty());
        assertEquals(1, Host.logs(ANALYTICS, 0).size());
    }

    @Test
    public void ignoresOtherActions() throws Exception {
        server = Host.start(context, null, true);
        // Registered by hand for another action, the receiver has to check the action itself and
        // pass nothing on.
        context.registerReceiver(new InstallReferrerReceiver(), new IntentFilter("other"));
        broadcast("other", "click_id%3Dabc");
        assertTrue(Host.logs("IR", 0).isEmpty());
        assertTrue(Host.logs(ANALYTICS, 0).isEmpty());
    }
}
