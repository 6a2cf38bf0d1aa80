/*
 * Logs a warning at Android's warn level under the same tag as the trace class.
 */
package io.repro.android;

import android.util.Log;

/*
 * The package's warnings, under the trace's tag.
 */
public final class d {
    private d() {
    }

    public static void a(String message) {
        Log.w(m.TAG, message);
    }
}
