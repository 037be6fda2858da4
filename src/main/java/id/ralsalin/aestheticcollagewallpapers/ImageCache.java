/*
 * Keeps one process-wide cache of decoded asset images, built from the application context so that
 * no activity is held. getBitmap answers a hit at once. A miss returns null, is decoded on a
 * single background thread, then is cached and passed to its callback through a main-thread
 * handler. Loads run one at a time in call order, so an earlier request's callback always comes
 * before a later one's.
 */
package id.ralsalin.aestheticcollagewallpapers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Images decoded from the assets, kept in memory. A miss is decoded off the main thread and
 * handed to its callback on the main thread.
 */
public final class ImageCache {
    private static ImageCache instance;

    private final Resources resources;
    /**
     * Holds at most 32 images: the default LruCache size counts entries, not bytes, so the least
     * recently used drawable is dropped first.
     */
    private final LruCache<String, BitmapDrawable> images
        = new LruCache<String, BitmapDrawable>(32);
    private final Executor loader
        = Executors.newSingleThreadExecutor();
    private final Handler mainHandler
        = new Handler(Looper.getMainLooper());

    private ImageCache(Context context) {
        resources
            = context.getApplicationContext().getResources();
    }

    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null)
            instance = new ImageCache(context);
        return instance;
    }

    public BitmapDrawable getBitmap(final String assetPath, final ImageLoadCallback callback) {
        final BitmapDrawable cachedImage
            = images.get(assetPath);
        if (cachedImage != null)
            return cachedImage;

        // Repeated misses for one path each queue their own decode; nothing merges them.
        loader.execute(new Runnable() {
            @Override
            public void run() {
                BitmapDrawable image = null;
                try (InputStream assetStream = resources.getAssets().open(assetPath)) {
                    final Bitmap bitmap
                        = BitmapFactory.decodeStream(assetStream);
                    if (bitmap != null)
                        image = new BitmapDrawable(resources, bitmap);
                } catch (final IOException cannotReadAssetEx) {
                    cannotReadAssetEx.printStackTrace();
                }
                final BitmapDrawable loadedImage = image;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed read or an undecodable file is not cached, so a later call
                        // tries again; the callback then receives null.
                        if (loadedImage != null)
                            images.put(assetPath, loadedImage);
                        callback.onImageLoaded(loadedImage);
                    }
                });
            }
        });
        return null;
    }
}
