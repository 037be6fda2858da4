/*
 * Returns the index grid style as stored in an integer resource, read anew on each call.
 */
package id.ralsalin.aestheticcollagewallpapers;

import android.content.Context;

public final class GridStyleProvider {
    // The index grid style is a setting shipped in res/values/settings.xml.
    public static int getGridStyle(Context context) {
        return context.getResources().getInteger(R.integer.index_grid_style);
    }
}
