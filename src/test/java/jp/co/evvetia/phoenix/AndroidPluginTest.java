/*
 * Checks the plug-in's three values against what Robolectric shadows are set to on a fresh
 * activity. setUp installs that activity as UnityPlayer's current one before each test, so plug-in
 * calls see the shadowed services. The tests cover the country from the default locale, the
 * notification check and free memory from ActivityManager.
 */
package jp.co.evvetia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidPluginTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void countryCodeIsTheDefaultLocalesCountry() {
        // The default locale is JVM-wide, so it is saved and put back in finally to leave other
        // tests unaffected.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ja", "JP"));
            assertEquals("JP", AndroidPlugin.getCountryCode());
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void notificationsNeedTheAppSettingAndAnAudibleChannel() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        shadowOf(manager).setNotificationsEnabled(false);
        // With the app's notifications off, the answer is false.
        assertFalse(AndroidPlugin.getAreNotificationsEnabled());

        manager.createNotificationChannel(
                new NotificationChannel("phoenix_channel", "phoenix", NotificationManager.IMPORTANCE_LOW));
        // A channel now exists, but notifications are still off, so still false.
        assertFalse(AndroidPlugin.getAreNotificationsEnabled());
        shadowOf(manager).setNotificationsEnabled(true);
        // The app setting on, plus a channel of importance LOW, gives true.
        assertTrue(AndroidPlugin.getAreNotificationsEnabled());

        manager.createNotificationChannel(
                new NotificationChannel("phoenix_channel", "phoenix", NotificationManager.IMPORTANCE_NONE));
        // Creating the same channel id again with IMPORTANCE_NONE turns the answer back to false,
        // though the app setting stays on.
        assertFalse(AndroidPlugin.getAreNotificationsEnabled());
    }

    @Test
    public void freeMemoryIsAvailMem() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 123456789L;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        // getFreeMemory gives availMem from the shadowed MemoryInfo unchanged.
        assertEquals(123456789L, AndroidPlugin.getFreeMemory());
    }
}
