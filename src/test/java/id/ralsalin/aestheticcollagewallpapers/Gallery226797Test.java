/*
 * Robolectric tests that launch the app as its manifest does and drive the index grid. They cover
 * the thumbnails and column count, a cell rebound mid-load, a tap that opens the photo screen, and
 * the long-press menu's wallpaper and share actions, with their permission prompts, saved copies,
 * broadcasts and provider reads. Before each test the ImageCache singleton is cleared and the app
 * relaunched, so images load anew and the fields activity and grid point at the fresh screen.
 * Images arrive through the main looper, so checks on them first wait in Start.settle.
 */
package id.ralsalin.aestheticcollagewallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Gallery226797Test {
    /**
     * Asset folder of the gallery's images; the photo screen adds the same prefix to its file
     * names.
     */
    private static final String DIR = "Gallery226797/gallery_0/";
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Activity activity;
    private RecyclerView grid;

    /** Drops the image cache, so that images load anew. */
    private static void emptyCache() throws Exception {
        // Clearing the static field makes the next getInstance build a new, empty cache.
        final Field instance = ImageCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Loads the asset into the cache through a view of its own, and waits for it. */
    private void load(String name) throws Exception {
        // The probe's tag must equal the path, or ImageLoadCallback drops the image and settle
        // waits out all 500 of its tries.
        final ImageView probe = new ImageView(activity);
        probe.setTag(DIR + name);
        ImageCache.getInstance(activity).getBitmap(DIR + name, new ImageLoadCallback(probe, DIR + name));
        Start.settle(() -> probe.getDrawable() != null);
    }

    @Before
    public void launch() throws Exception {
        // The cache is cleared before the launch, so the launch's own thumbnail loads fill it.
        emptyCache();
        activity = Start.launch();
        grid = activity.findViewById(R.id.recycler);
    }

    private ImageView thumbnail(int position) {
        // findViewHolderForAdapterPosition gives null for a cell that is not laid out; on this
        // screen all four cells fit in one row.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thumbnail);
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = activity.getAssets().open(DIR + name)) {
            return in.readAllBytes();
        }
    }

    /** Long-presses the cell and picks the context menu entry with that label. */
    private void choose(int position, int label) {
        // The long click must show the context menu as an AlertDialog list, which is found as the
        // latest dialog. Idling after the item click runs whatever the choice posted.
        grid.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i).toString().equals(activity.getString(label))) {
                menu.getListView().performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        fail("no menu entry " + activity.getString(label));
    }

    private void answerPermission(int result) {
        // The grant is made before the callback, so a permission check inside
        // onRequestPermissionsResult already sees it. Request code 2 is the code the rationale
        // test sees requested.
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(activity.getApplication()).grantPermissions(WRITE);
        activity.onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {result});
    }

    /**
     * An empty name gives the app's picture folder itself, which
     * aCopyThatFailsOffersNothingAndSaysSo turns into a plain file.
     */
    private File savedPicture(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "Aesthetic Collage Wallpapers/" + name);
    }

    @Test
    public void gridShowsEachThumbnailInColumnsFittingTheDisplay() {
        assertEquals("Aesthetic Collage Wallpapers", activity.getTitle().toString());
        // 320 px wide: a third of 320 is 106, 3 whole columns leave a rest, so 4 columns of 80.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Four photos, one per cell, each as wide as one of the four columns: 320 / 4 = 80.
        assertEquals(4, grid.getAdapter().getItemCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(80, thumbnail(i).getLayoutParams().width);
            // Cell i shows thumb_(i+1).jpg, so position 0 shows thumb_1.jpg.
            assertEquals(DIR + "thumb_" + (i + 1) + ".jpg",
                Start.shownAsset(thumbnail(i), DIR + "thumb_1.jpg", DIR + "thumb_2.jpg", DIR + "thumb_3.jpg", DIR + "thumb_4.jpg"));
        }
    }

    @Test
    public void reboundCellNeverShowsTheOldPhotosLateImage() throws Exception {
        // Removing thumb_1.jpg from the private cache makes the next bind of position 0 a miss,
        // which loads off the main thread.
        final Field images = ImageCache.class.getDeclaredField("images");
        images.setAccessible(true);
        ((LruCache<String, ?>) images.get(ImageCache.getInstance(activity))).remove(DIR + "thumb_1.jpg");
        // The cell starts loading the first thumbnail anew, then is rebound to the cached second one.
        final RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(0);
        grid.getAdapter().onBindViewHolder(cell, 0);
        // The second bind retags the cell with thumb_2.jpg, which is still cached and so shows at
        // once.
        grid.getAdapter().onBindViewHolder(cell, 1);
        // Images load in turn: once a later one has come, the first one's late image has too.
        load("photo_1.jpg");
        // Had the first load's callback ignored the new tag, thumb_1.jpg would show here instead.
        assertEquals(DIR + "thumb_2.jpg", Start.shownAsset(thumbnail(0), DIR + "thumb_1.jpg", DIR + "thumb_2.jpg"));
    }

    @Test
    public void tapOpensThePhotoInFull() throws Exception {
        for (int position : new int[] {1, 3}) {
            // Positions 1 and 3 open photo_2.jpg and photo_4.jpg: the file number is the position
            // plus one.
            grid.findViewHolderForAdapterPosition(position).itemView.performClick();
            final Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Gallery226797_Content.class.getName(), opened.getComponent().getClassName());
            // The detail screen is built from the very intent the grid started, so its
            // index_position extra decides which photo shows.
            final Activity detail = Robolectric.buildActivity(Gallery226797_Content.class, opened).setup().get();
            final ImageView photo = detail.findViewById(R.id.photo);
            Start.settle(() -> photo.getDrawable() != null);
            final String shown = DIR + "photo_" + (position + 1) + ".jpg";
            assertEquals(shown, Start.shownAsset(photo, shown));
        }
    }

    @Test
    public void setAsWallpaperAsksPermissionThenOffersTheSavedPhoto() throws Exception {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        final boolean[] lookupClosed = {false};
        // An empty cursor for the MediaStore images table: moveToFirst gives false, so the lookup
        // finds no row, and close records that the lookup cursor was closed.
        shadowOf(activity.getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new BaseCursor() {
            @Override public boolean moveToFirst() { return false; }
            @Override public void close() { lookupClosed[0] = true; }
        });
        choose(2, R.string.photo_context_menu_wallpaper);
        // Choosing the wallpaper entry without WRITE_EXTERNAL_STORAGE first asks for it, and
        // Robolectric records the request as a started permission activity.
        assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        answerPermission(PackageManager.PERMISSION_GRANTED);

        final File saved = savedPicture("wallpaper.jpg");
        // Granting the permission copies photo_3.jpg, the photo at position 2, byte for byte to
        // Pictures/Aesthetic Collage Wallpapers/wallpaper.jpg.
        assertArrayEquals(asset("photo_3.jpg"), Files.readAllBytes(saved.toPath()));
        // The first broadcast asks the media scanner to index exactly that file.
        final Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(saved.getPath(), scan.getData().getPath());
        // A chooser then starts, wrapping an ATTACH_DATA intent whose data is a row under the
        // MediaStore images URI.
        final Intent attach = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        assertTrue(lookupClosed[0]);

        // A second choice keeps the first copy, saves wallpaper1.jpg and offers the chooser again.
        choose(2, R.string.photo_context_menu_wallpaper);
        assertTrue(savedPicture("wallpaper1.jpg").exists());
        assertTrue(shadowOf(activity).getNextStartedActivity().hasExtra(Intent.EXTRA_INTENT));
    }

    @Test
    public void withNoChooserTakerThePhotoBecomesTheWallpaperAndToastsOnce() throws Exception {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // With the permission already held, nothing is asked. checkActivities(true) makes
        // startActivity throw when no activity resolves the intent, so the chooser has no taker
        // and the photo goes straight to WallpaperManager.
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        shadowOf(activity.getApplication()).checkActivities(true);
        choose(2, R.string.photo_context_menu_wallpaper);
        // The system wallpaper must match the decoded photo_3.jpg pixel for pixel.
        assertTrue(BitmapFactory.decodeByteArray(asset("photo_3.jpg"), 0, asset("photo_3.jpg").length).sameAs(
            shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM)));
        // No toast yet: success is announced only once a WALLPAPER_CHANGED broadcast arrives.
        assertEquals(0, ShadowToast.shownToastCount());

        // Two WALLPAPER_CHANGED broadcasts must still give only one toast.
        for (int i = 0; i < 2; i++) {
            activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionRationaleAndDenialSetNothing() {
        // When a rationale is due, the menu choice shows an explanation dialog before any request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        choose(2, R.string.photo_context_menu_wallpaper);
        final AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request),
            shadowOf(rationale).getMessage().toString());
        // Declining the rationale requests nothing; accepting it afterwards requests the
        // permission with code 2.
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // A denial starts no chooser and writes no copy.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(savedPicture("wallpaper.jpg").exists());
    }

    @Test
    public void aCopyThatFailsOffersNothingAndSaysSo() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        // A file where the folder should be: the copy can't be written.
        savedPicture("").getParentFile().mkdirs();
        // savedPicture("") is the folder path itself, so with a plain file in its place the copy
        // into it fails.
        assertTrue(savedPicture("").createNewFile());
        choose(2, R.string.photo_context_menu_wallpaper);
        // A failed copy starts nothing and shows the failed_to_set_wallpaper toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.failed_to_set_wallpaper), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareStreamsThePhotoFromTheAssets() throws Exception {
        // Positions 2 and 0 share photo_3.jpg and photo_1.jpg.
        for (int position : new int[] {2, 0}) {
            choose(position, R.string.photo_context_menu_share);
            // Share starts a chooser wrapping ACTION_SEND with type image/jpeg.
            final Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("image/jpeg", send.getType());
            // Reading EXTRA_STREAM through the content resolver must give exactly the asset's
            // bytes.
            try (InputStream shared = activity.getContentResolver().openInputStream(
                    send.getParcelableExtra(Intent.EXTRA_STREAM))) {
                assertArrayEquals(asset("photo_" + (position + 1) + ".jpg"), shared.readAllBytes());
            }
        }
        try {
            // An asset that does not exist must fail to open with FileNotFoundException rather
            // than be served.
            activity.getContentResolver().openInputStream(Uri.parse(
                "content://id.ralsalin.aestheticcollagewallpapers.provider.FileAssetProvider/Gallery226797/none.jpg"));
            fail("a missing asset was served");
        } catch (FileNotFoundException expected) {
        }
    }
}
