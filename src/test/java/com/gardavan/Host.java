/*
 * Prepares the simulated device and vendor server for each test and gives bounded waits. start
 * resets the library singletons by reflection, as a new process would, and writes a fixed
 * ANDROID_ID. It optionally sets the app's meta-data and builds a VendorServer holding the config.
 * awaitConfig and logs poll up to 100 times at 100 ms, about 10 s, and then return whatever they
 * have, so callers must check the result themselves.
 */
package com.gardavan;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import example.vendor.VendorServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.mobilytics.ads.AdsManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part for the tests and the example: the device's ANDROID_ID, the app's meta-data,
 * the vendor server stand-in with the app's config, and waits with a bound.
 */
final class Host {
    /**
     * Tests compare the posted android_id against this value.
     */
    static final String ANDROID_ID = "a1b2c3d4e5f60718";

    private Host() {
        // nothing
    }

    /**
     * Starts the server with config (null: none) for the app, as a new process of the app would.
     */
    static VendorServer start(Context context, String config, boolean appNameMetaData) throws Exception {
        // singletons live on in the test JVM; a new app process starts without them
        for (Class<?> cls : new Class<?>[]{InitLib.class, AdsManager.class}) {
            // Each class must have a static field named instance; passing null as the target to
            // set works because the field is static.
            Field instance = cls.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        if (appNameMetaData) {
            Bundle metaData = new Bundle();
            metaData.putString("org.mobilytics.appname", "host");
            // Replaces the meta-data in the package info that Robolectric's PackageManager serves
            // for this package, so code reading applicationInfo.metaData sees
            // org.mobilytics.appname.
            shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                    .applicationInfo.metaData = metaData;
        }
        VendorServer server = new VendorServer();
        if (config != null) {
            // Keyed by package name because the server looks configs up by the package query
            // parameter; with nothing stored it answers 404 with an empty body.
            server.configs.put(context.getPackageName(), config);
        }
        return server;
    }

    /**
     * Calls getConfig until it answers a config that isn't empty, running the main looper between.
     */
    static JSONObject awaitConfig(InitLib lib) throws InterruptedException {
        JSONObject config = lib.getConfig();
        // Stops at the first non-empty config or after 100 tries; idling the main looper between
        // calls lets anything posted to the main thread run.
        for (int i = 0; i < 100 && config.length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
            config = lib.getConfig();
        }
        return config;
    }

    /**
     * The messages logged under tag, once there are count of them or 10 s have passed.
     */
    static List<String> logs(String tag, int count) throws InterruptedException {
        // Count 0 returns at once; the answer is every message logged under tag so far, and may be
        // shorter than count after the timeout.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag(tag).size() < count; i++) {
            Thread.sleep(100);
        }
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
