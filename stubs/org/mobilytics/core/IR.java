/*
 * Stand-in for the ad network's install-referrer module, which no registry here serves.
 */
package org.mobilytics.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IR {
    public void onReceive(Context context, Intent intent) {
        Log.i("IR", "onReceive " + intent.getStringExtra("referrer"));
    }
}
