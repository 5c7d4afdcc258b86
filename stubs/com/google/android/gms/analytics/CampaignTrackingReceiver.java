/*
 * Stand-in for Google Analytics' campaign tracking receiver (Play services), which no registry
 * here serves.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Not a BroadcastReceiver here, unlike the Analytics class, so it can only be called directly.
 */
public class CampaignTrackingReceiver {
    public void onReceive(Context context, Intent intent) {
        Log.i("CampaignTrackingReceiver", "onReceive " + intent.getStringExtra("referrer"));
    }
}
