/*
 * Stand-in for Google's conversion tracking reporter, which no registry here serves: it sends
 * nothing, it logs the report.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public final class AdWordsConversionReporter {
    public static void reportWithConversionId(Context context, String appId, String conversionId,
                                              String value, boolean repeatable) {
        Log.i("AdWordsConversionReporter", "report " + appId + " " + conversionId + " " + value
                + " " + repeatable);
    }
}
