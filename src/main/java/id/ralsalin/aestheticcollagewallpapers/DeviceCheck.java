/*
 * Reads the framework's wallpaper-service switch from the system resources to tell whether a
 * wallpaper can be set.
 */
package id.ralsalin.aestheticcollagewallpapers;

import android.content.res.Resources;

public final class DeviceCheck {
    // A device built without the wallpaper service (a TV or a watch, say) can't set a wallpaper.
    public static boolean isWallpaperBlocked() {
        final Resources system
            = Resources.getSystem();
        final int enabledId
            = system.getIdentifier("config_enableWallpaperService", "bool", "android");
        // When the resource is missing, its identifier is 0, and that counts as not blocked.
        return enabledId != 0 && !system.getBoolean(enabledId);
    }
}
