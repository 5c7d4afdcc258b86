/*
 * Links this package to the ad library. It hands install-referrer broadcasts to the library's IR
 * receiver. It also turns the library's ad-play events into a single completion callback and
 * ignores the start, error, close and click events.
 */
package com.gardavan;

import android.content.Context;
import android.content.Intent;

import org.mobilytics.ads.AdsManager;
import org.mobilytics.ads.PlayAdListener;
import org.mobilytics.core.IR;

final class AdsHelper {

    static void dispatchReceive(Context context, Intent intent) {
        new IR().onReceive(context, intent);
    }

    interface AdCompleteCallback {
        void onComplete();
    }

    static void registerAdCompleteListener(final AdCompleteCallback callback) {
        AdsManager.getInstance().addListener(new PlayAdListener() {
            @Override
            public void onAdComplete() {
                // Completion is the only event passed on, and InitLib uses it to report the
                // video-complete conversion.
                callback.onComplete();
            }

            @Override
            public void onStart() {
                // stub
            }

            @Override
            public void onAdError(String s) {
                // stub
            }

            @Override
            public void onAdClose() {
                // stub
            }

            @Override
            public void onAdClick() {
                // stub
            }
        });
    }
}
