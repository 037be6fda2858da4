/*
 * Gives screens one place to start another activity, passing the caller's intent to startActivity
 * unchanged.
 */
package id.ralsalin.aestheticcollagewallpapers;

import android.app.Activity;
import android.content.Intent;

public final class ActivityLauncher {
    // Starts the screen directly: this build shows no interstitial ads before it.
    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
