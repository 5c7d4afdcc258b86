/*
 * Stand-in for the ad network's AdsManager, which no registry here serves: it shows no ad,
 * it only tells its listeners that one was played from start to close.
 */
package org.mobilytics.ads;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdsManager {
    private static final String TAG = AdsManager.class.getSimpleName();
    private static AdsManager instance;

    private final List<PlayAdListener> listeners = new CopyOnWriteArrayList<PlayAdListener>();

    public static synchronized AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    public void addListener(PlayAdListener listener) {
        Log.i(TAG, "addListener " + listener);
        listeners.add(listener);
    }

    /**
     * Called by the host app to show an ad.
     */
    public void showAd() {
        Log.i(TAG, "showAd to " + listeners.size() + " listener(s)");
        for (PlayAdListener listener : listeners) {
            listener.onStart();
            listener.onAdComplete();
            listener.onAdClose();
        }
    }
}
