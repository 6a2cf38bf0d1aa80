/*
 * Builds a Robolectric activity, gives it to the plug-in through UnityPlayer, then prints the
 * three values the plug-in reports.
 */
package jp.co.evvetia.phoenix;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/*
 * Does Unity's part: sets the current activity and calls the plug-in as the game would.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidPluginExample {
    @Test
    public void run() {
        // Assigned before any AndroidPlugin call, so the calls below have an activity to use.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("getCountryCode: " + AndroidPlugin.getCountryCode());
        System.out.println("getAreNotificationsEnabled: " + AndroidPlugin.getAreNotificationsEnabled());
        System.out.println("getFreeMemory: " + AndroidPlugin.getFreeMemory());
    }
}
