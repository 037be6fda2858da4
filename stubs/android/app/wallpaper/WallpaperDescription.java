/*
 * Stand-in for the host: Robolectric 4.18.1's WallpaperManager shadow names this Android 16
 * class, which the Android 15 jar lacks, so WallpaperManager can't load without it. Empty.
 */
package android.app.wallpaper;

/**
 * Has no members, unlike the Android 16 class.
 */
public final class WallpaperDescription {
}
