/*
 * Holds the build order shared by the app's screens. Each subclass supplies its layout, title,
 * name and class list, and setupActivity() puts them together. The photo screen calls
 * setupActivity() from onCreate, after super.onCreate.
 */
package id.ralsalin.aestheticcollagewallpapers;

import android.app.Activity;
import android.content.Context;

/**
 * Base of the app's screens: each names its layout and title, and setupActivity() builds it.
 */
public abstract class AndromoActivity extends Activity {
    protected abstract String getActivityName();

    protected abstract String getActivityTitle();

    protected abstract void setContentLayout();

    public abstract String[] getActivityClasses();

    protected boolean shouldShowAd() {
        return false;
    }

    protected boolean isBannerEnabled() {
        return false;
    }

    // Banner ads are not part of this build; screens add their own ad views here.
    public void loadAds() {
    }

    /**
     * The content view goes in before the title is set. loadAds runs only when shouldShowAd is
     * true, which it never is unless a subclass overrides it.
     */
    protected final void setupActivity() {
        setContentLayout();
        setTitle(getActivityTitle());
        if (shouldShowAd())
            loadAds();
    }

    public static final class AdsHelper {
        // "none" is the ad type of a screen without ads.
        public boolean shouldShow(Context context, String adType) {
            // A null ad type counts as showing an ad, because only the exact string "none" gives
            // false.
            return !"none".equals(adType);
        }
    }
}
