/*
 * Shows one full photo. The position in the intent picks a file name from the photo file array,
 * and ImageCache supplies the decoded image: at once if it is cached, otherwise later through
 * ImageLoadCallback.
 */
package id.ralsalin.aestheticcollagewallpapers;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/** The photo detail screen: shows the photo at the grid position it is started with. */
public class Gallery226797_Content extends AndromoActivity {
    @Override
    protected final String getActivityName() {
        return "Photo";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Gallery226797_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.photo_content_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setupActivity();

        // Without the extra, the first photo shows; a position past the array's end throws
        // ArrayIndexOutOfBoundsException.
        final int position
            = getIntent().getIntExtra("index_position", 0);
        final String assetPath
            = "Gallery226797/gallery_0/"
                + getResources().getStringArray(R.array.Gallery226797_photo_files)[position];

        final ImageView photo
            = findViewById(R.id.photo);
        // The tag must be set before the load starts, because ImageLoadCallback draws only into a
        // view tagged with the same path.
        photo.setTag(assetPath);
        final BitmapDrawable cachedImage
            = ImageCache.getInstance(this).getBitmap(assetPath, new ImageLoadCallback(photo, assetPath));
        if (cachedImage != null)
            photo.setImageDrawable(cachedImage);
    }
}
