/*
 * Delivers a decoded image to the view that asked for it, checking the view's tag at the moment of
 * delivery.
 */
package id.ralsalin.aestheticcollagewallpapers;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Shows a loaded image in its view, unless the view has since been tagged with another asset
 * path (a recycled grid cell).
 */
public class ImageLoadCallback {
    private final ImageView imageView;
    private final String assetPath;

    public ImageLoadCallback(ImageView imageView, String assetPath) {
        this.imageView
            = imageView;
        this.assetPath
            = assetPath;
    }

    public void onImageLoaded(BitmapDrawable image) {
        // A cell first tagged with thumb_1.jpg and then rebound to thumb_2.jpg drops the late
        // thumb_1 image; a null image leaves the view unchanged.
        if (image != null && assetPath.equals(imageView.getTag()))
            imageView.setImageDrawable(image);
    }
}
