/*
 * Stand-in for the ad network's content ads, which are not rebuilt here: it shows no ad and
 * leaves the ad area empty.
 */
package id.ralsalin.aestheticcollagewallpapers;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class ContentAdHelper {
    public static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }
}
