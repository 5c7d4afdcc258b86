/*
 * Runs the whole flow once against the local VendorServer and prints what each party received,
 * asserting nothing. It reads the app's config first from cache, then fresh, and takes the
 * advertiser-info post. It then gets two conversion reports, for the first run and for a video ad
 * played through AdsManager, and hands an install referrer to the ad network, to Analytics and to
 * the server as a click post. Each Host.logs count includes earlier messages for the tag, so the
 * steps must stay in this order.
 */
package com.gardavan;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import example.vendor.VendorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mobilytics.ads.AdsManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part, played under Robolectric against the stand-ins in stubs/: the app embeds the
 * library, the store sends the install referrer. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * A delay of 0 sends the click post without the wait that InstallReferrerReceiverTest times at
     * one second, so the 10 s poll below is enough.
     */
    private static final String CONFIG = "{\"conversion_tracking_app_id\":\"app-1\","
            + "\"conversion_tracking_first_run_conv_id\":\"first-run-1\","
            + "\"conversion_tracking_videoad_played_conv_id\":\"video-1\","
            + "\"postback_delay_seconds\":0}";

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // true gives the app its app-name meta-data, without which the tests show no ad listener
        // is registered and IR isn't called.
        VendorServer server = Host.start(context, CONFIG, true);
        try {
            InitLib lib = InitLib.getInstance(context);
            // Right after Host.start nothing is cached, so this prints an empty config, as
            // InitLibTest asserts.
            System.out.println("app: getConfig, cached: " + lib.getConfig());
            System.out.println("app: getConfig, fresh: " + Host.awaitConfig(lib));
            System.out.println("server got advertiser info: " + server.advertiserPosts.poll(10, SECONDS));

            lib.reportConversion();
            System.out.println("reporter got: " + Host.logs("AdWordsConversionReporter", 1));
            AdsManager.getInstance().showAd();
            // Count 2 because logs under a tag accumulate: the first-run report and then the
            // video-ad one.
            System.out.println("reporter got: " + Host.logs("AdWordsConversionReporter", 2));

            context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                    .putExtra("referrer", "utm_source%3Dexample%26click_id%3Dclick-1"));
            // Robolectric delivers broadcasts on the main looper, so idling it runs the receiver
            // before the logs are read.
            shadowOf(getMainLooper()).idle();
            System.out.println("ad network IR got: " + Host.logs("IR", 1));
            System.out.println("Analytics got: " + Host.logs("CampaignTrackingReceiver", 1));
            System.out.println("server got click: " + server.clickPosts.poll(10, SECONDS));
        } finally {
            // The server holds port 443, so it must be stopped or the next server can't bind.
            server.stop();
        }
    }
}
