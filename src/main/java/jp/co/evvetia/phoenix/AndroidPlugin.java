/*
 * Static helpers, read through Unity's current activity, that report the default locale's country
 * code, whether notifications are allowed, and the available system memory.
 */
package jp.co.evvetia.phoenix;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class AndroidPlugin {
    private static final String CHANNEL_ID = "phoenix_channel";

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public static boolean getAreNotificationsEnabled() {
        Context context = UnityPlayer.currentActivity;
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);

        // From API 26, a phoenix_channel channel with importance IMPORTANCE_NONE counts as
        // disabled even when app-level notifications are on; if that channel does not exist, only
        // the app-level setting decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager managerEx = context.getSystemService(NotificationManager.class);
            NotificationChannel channel = managerEx.getNotificationChannel(CHANNEL_ID);
            if (channel != null) {
                return manager.areNotificationsEnabled() && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            }
        }
        return manager.areNotificationsEnabled();
    }

    /**
     * Returns availMem in bytes from ActivityManager.MemoryInfo.
     */
    public static long getFreeMemory() {
        ActivityManager am = UnityPlayer.currentActivity.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }
}
