/*
 * Writes verbose and debug lines to the Android log, all under the one tag that warnings share.
 */
package io.repro.android;

import android.util.Log;

/*
 * The package's trace: one line a message, under one tag.
 */
public final class m {
    static final String TAG = "Message";

    private m() {
    }

    public static void e(String message) {
        Log.v(TAG, message);
    }

    public static void b(String message) {
        Log.d(TAG, message);
    }
}
