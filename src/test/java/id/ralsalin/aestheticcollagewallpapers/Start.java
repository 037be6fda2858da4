/*
 * Runs the app under Robolectric from a plain main method and holds the helpers that the gallery
 * tests share. launch starts the manifest's launcher activity and waits until every grid cell has
 * a thumbnail. settle alternates main-looper idling with short sleeps so that images decoded on
 * ImageCache's thread get delivered, and shownAsset tells which cached image a view shows. The
 * start test prints the title and each cell's asset and centre colour, then draws the screen to a
 * PNG.
 */
package id.ralsalin.aestheticcollagewallpapers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app's launcher activity as Android would, prints its title and the photo
 * in each grid cell, and writes the screen to target/start.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        // JUnitCore runs this class's own start test; failures print their traces, and the exit
        // code is 0 only when everything passed.
        final Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the activity that the manifest's launcher intent names, and waits for its grid. */
    static Activity launch() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent launcher
            = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is taken by name from the launcher intent, so whichever activity the manifest
        // marks as launcher is started, set up through to resumed.
        final Activity activity = Robolectric.buildActivity(
            Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
            launcher).setup().get();
        final RecyclerView grid = activity.findViewById(R.id.recycler);
        settle(() -> {
            // Any visible cell without a drawable keeps the wait going, and an empty grid also
            // counts as not done.
            for (int i = 0; i < grid.getChildCount(); i++)
                if (((ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable() == null)
                    return false;
            return grid.getChildCount() > 0;
        });
        return activity;
    }

    /** Runs the main looper until the images loading off it have arrived. */
    static void settle(Callable<Boolean> done) throws Exception {
        // At most 500 rounds of 10 ms, about 5 s. If done never turns true, this returns without
        // failing and leaves the callers' own asserts to report it.
        for (int tries = 0; tries < 500 && !done.call(); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives the loader thread time to decode, and the next idle runs the
            // callbacks it posted.
            Thread.sleep(10);
        }
    }

    /** The asset whose cached image the view shows, or null. */
    static String shownAsset(ImageView view, String... assetPaths) {
        // A cached path returns its drawable at once, so identity with the view's drawable names
        // the asset. An uncached path returns null and queues a load whose image lands in a
        // throwaway view.
        for (String assetPath : assetPaths)
            if (view.getDrawable() == ImageCache.getInstance(view.getContext())
                    .getBitmap(assetPath, new ImageLoadCallback(new ImageView(view.getContext()), assetPath)))
                return assetPath;
        return null;
    }

    @Test
    public void start() throws Exception {
        final Activity activity = launch();
        System.out.println("Title: " + activity.getTitle());
        final RecyclerView grid = activity.findViewById(R.id.recycler);
        final String[] thumbnails = activity.getResources().getStringArray(R.array.Gallery226797_photo_index_files);
        // The index file names get the same folder prefix that the cache keys use.
        for (int i = 0; i < thumbnails.length; i++)
            thumbnails[i] = "Gallery226797/gallery_0/" + thumbnails[i];
        for (int i = 0; i < grid.getChildCount(); i++) {
            final ImageView thumbnail = grid.getChildAt(i).findViewById(R.id.thumbnail);
            final Bitmap image = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
            // Masking drops the alpha channel: a centre pixel of 0xFF336699 prints as #336699.
            System.out.printf("Cell %d: %s, colour #%06X%n", i + 1, shownAsset(thumbnail, thumbnails),
                image.getPixel(image.getWidth() / 2, image.getHeight() / 2) & 0xFFFFFF);
        }
        final View screen = activity.getWindow().getDecorView();
        final Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 is ignored; the target folder must
            // already exist, or FileOutputStream throws.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start.png");
    }
}
