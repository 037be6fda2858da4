/*
 * Gives fixed answers for how a photo becomes the wallpaper: the chooser is always preferred, no
 * fallback is reported, and runFallback opens a system chooser over the apps that handle
 * ACTION_SET_WALLPAPER.
 */
package id.ralsalin.aestheticcollagewallpapers;

import android.app.Activity;
import android.content.Intent;

public final class WallpaperHelper {
    // The system chooser is the preferred way: the user picks the app that sets the photo.
    public static boolean prefersChooser() {
        return true;
    }

    // This device has no fallback: when no app takes the chooser, WallpaperManager is used.
    public static boolean hasFallback() {
        return false;
    }

    public static void runFallback(Activity activity) {
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), null));
    }
}
