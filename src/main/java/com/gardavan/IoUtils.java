/*
 * Closes a Closeable and swallows any IOException from close, logging it as a warning under the
 * class's simple name; a null argument is skipped, so callers can pass a stream that was never
 * opened.
 */
package com.gardavan;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

final class IoUtils {
    private static final String TAG = IoUtils.class.getSimpleName();

    private IoUtils() {
        // nothing
    }

    static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ex) {
            Log.w(TAG, ex);
        }
    }
}
