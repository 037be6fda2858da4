/*
 * Shows a grid of photo thumbnails from a bundled asset folder, opens a detail screen on tap, and
 * offers set-as-wallpaper and share actions from a long-press context menu. onCreate sizes square
 * cells from the display, then attaches the nested adapter, which binds each asset name to a
 * thumbnail through the image cache. Each context-menu item carries the adapter position as its
 * item id and the action as its group id. A wallpaper request first passes the storage permission
 * check, with the position held in pendingPosition until onRequestPermissionsResult. The image is
 * then either copied into the public Pictures directory and offered to an attach-data chooser, or
 * streamed straight to WallpaperManager, and the wallpaperPending flag lets the broadcast receiver
 * (registered in onCreate, unregistered in onDestroy) confirm only changes started here.
 */
package id.ralsalin.aestheticcollagewallpapers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Gallery226797 extends AndromoActivity implements PhotoClickListener {
    /**
     * Package prefix used by openPhotoDetail to build the detail activity's class name at run
     * time.
     */
    private static final String contentHandlerPackage
        = "id.ralsalin.aestheticcollagewallpapers";
    /**
     * Root asset folder for this gallery; both thumbnails and full images sit under it plus
     * "gallery_0/", so a file name "a.jpg" resolves to "Gallery226797/gallery_0/a.jpg".
     */
    private static final String contentAssetsDirPath
        = "Gallery226797/";
    /**
     * Sentinel meaning the grid style has not been read yet; onCreate replaces it with the
     * provider's value.
     */
    private static final int undefined
        = -1;
    /**
     * Request code shared by both permission request paths and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WALLPAPER_PERMISSION
        = 2;

    /**
     * Static, so it is evaluated once when the class loads; the static nested view holder reads it
     * to decide whether a long press gets a context menu and whether the wallpaper entry is added.
     */
    private static boolean isWallpaperEnabled
        = !DeviceCheck.isWallpaperBlocked();
    /**
     * Read by the view holder, the context menu builder, onContextItemSelected and
     * prepareSharingMedia.
     */
    private static boolean isShareEnabled
        = true;
    /**
     * Static helper shared by every instance of this activity.
     */
    private static AndromoActivity.AdsHelper adsHelper
        = new AndromoActivity.AdsHelper();

    @Override
    protected final String getActivityName() {
        return "Photo Index";
    }

    // Grid layout settings for the photo index
    int gridStyle = undefined;
    /**
     * 1 selects a grid with columnCount columns plus spacing decoration; 0 or any other value
     * gives a plain vertical list.
     */
    int layoutType = 1;
    /**
     * Computed in onCreate from the display size; columnWidth is also handed to the adapter so
     * every cell is a square of that size.
     */
    private int columnCount = 0;
    private int columnWidth = 0;

    protected RecyclerView recyclerView;
    PhotoAdapter photoAdapter;
    protected RecyclerView.LayoutManager layoutManager;

    // Local context menu action handling
    int  permissionRequestCode;
    /**
     * Position waiting on the storage permission; onRequestPermissionsResult reads it after a
     * grant, and only the most recent request is remembered.
     */
    private int  pendingPosition;

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Gallery226797_activity_title);
    }

    @Override
    protected final boolean shouldShowAd() {
        return adsHelper.shouldShow(this, "none");
    }

    @Override
    protected final boolean isBannerEnabled() {
        return false;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    public final void loadAds() {
        // Loads the base class ads, then the content ad into this layout's ad container; onCreate
        // loads the same container as well.
        super.loadAds();

        LinearLayout contentAdLayout
            = findViewById(R.id.contentAdLayout);
        ContentAdHelper.load(this, contentAdLayout);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Tracks a direct wallpaper change so the receiver can confirm it
    private boolean wallpaperPending
        = false;
    /**
     * Kept as a field so the same receiver instance registered in onCreate can be unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver wallpaperChangeReceiver
        = new WallpaperChangeReceiver();

    @Override
    public final void openPhotoDetail(int position) {
        // The target class is looked up by name, e.g. the package prefix plus
        // ".Gallery226797_Content"; if no such class exists the tap is silently ignored.
        final String className
            = contentHandlerPackage + '.' + "Gallery226797" + '_' + "Content";
        try {
            Class<?> activityClass
                = Class.forName(className);

            Intent photoIntent
                = new Intent(this, activityClass);

            // CLEAR_TOP reuses an existing detail activity in the task and finishes anything above
            // it instead of stacking another copy.
            photoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail screen receives the tapped adapter position under this key.
            photoIntent.putExtra(
                "index_position",
                position);

            ActivityLauncher.launch(this, photoIntent);
        }
        catch (ClassNotFoundException classNotFoundEx) {
            // Ignored
        }
    }

    /*
     * Photo adapter to handle contents of photo list in grid layout
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        // Resources to be attached to photo index
        String[] photoFiles;
        /**
         * Thumbnail file names; assetPathFor reads full-size names from a different array with the
         * same position, so the two arrays must list photos in the same order.
         */
        int photoFilesResId
            = R.array.Gallery226797_photo_index_files;
        Resources resources;

        // Local resources to manage cache, view and inflating layouts
        private final LayoutInflater inflater;
        private ImageCache imageCache
            = null;

        // Cached layout params and listener from layout data
        private PhotoClickListener listener;
        private int columnWidth;

        /**
         * The file list is read once here, so the item count stays fixed for the adapter's
         * lifetime.
         */
        @SuppressWarnings("WeakerAccess")
        public PhotoAdapter(Context context, int colWidth, PhotoClickListener clickListener) {
            inflater
                = LayoutInflater.from(context);
            imageCache
                = ImageCache.getInstance(context);
            resources
                = context.getResources();
            photoFiles
                = resources.getStringArray(photoFilesResId);

            columnWidth
                = colWidth;
            listener
                = clickListener;
        }

        @Override
        public final int getItemCount() {
            // Matches the thumbnail array length read in the constructor.
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Thumbnails come from the same gallery_0 folder as the full-size images.
            final String assetsDirPath
                = contentAssetsDirPath + "gallery_0/";

            PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            // A layout without a thumbnail view leaves the holder unbound.
            if (photoHolder == null
               || photoHolder.thumbnail == null) {
                return;
            }

            // Prepare image loader and tag the view with the asset path
            final String thumbnailFileName
                = photoFiles[position];
            final String thumbnailAssetName
                = assetsDirPath + thumbnailFileName;

            final ImageLoadCallback imageCallback
                = new ImageLoadCallback(photoHolder.thumbnail, thumbnailAssetName);
            // The view is tagged with the asset it should show before the cache lookup, so it
            // stays marked while the image is outstanding.
            photoHolder.thumbnail.setTag(thumbnailAssetName);

            // Load image using provided image cache and callback
            final BitmapDrawable cachedImage
                = imageCache.getBitmap(thumbnailAssetName, imageCallback);

            // A cache hit is shown at once and the tag is cleared because nothing is pending; on a
            // miss the view keeps its tag and the callback is left to fill it.
            if (cachedImage != null) {
                photoHolder.thumbnail.setImageDrawable(cachedImage);
                photoHolder.thumbnail.setTag(null);
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each cell gets the shared column width and click listener so its holder can size
            // itself and report taps.
            View layoutView
                = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(layoutView, columnWidth, listener);
        }

        public static final class PhotoViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener  {
            private PhotoClickListener listener;
            ImageView thumbnail
                = null;

            /**
             * Wires click and long-press handling once per created view and fixes the thumbnail
             * size.
             */
            public PhotoViewHolder(View view, int columnWidth, PhotoClickListener listener) {
                super(view);

                this.listener
                    = listener;

                /*
                Set click listener, and the context menu handler only if
                wallpaper or share options are enabled.
                 */
                view.setOnClickListener(this);
                // The static flags are checked at construction; a holder built while both are
                // false never shows a context menu.
                if(isWallpaperEnabled || isShareEnabled)
                    view.setOnCreateContextMenuListener(this);

                thumbnail
                    = view.findViewById(R.id.thumbnail);
                // Width is used for both dimensions, making every thumbnail square, e.g. 250 x 250
                // for a 250-pixel column.
                if (thumbnail != null)
                    thumbnail.setLayoutParams(
                        new LinearLayout.LayoutParams(columnWidth, columnWidth));
            }

            @Override
            public final void onClick(View view) {
                if(listener != null) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the item is
                    // being removed or laid out; it is passed to the listener as is.
                    int position
                        = getAdapterPosition();
                    listener.openPhotoDetail(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes the menu item id and the group id marks the action (1
                // wallpaper, 3 share), which is how onContextItemSelected recovers both.
                int position
                    = getAdapterPosition();

                /*
                Add the enabled actions to the context menu.
                 */
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if(isWallpaperEnabled)
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                if(isShareEnabled)
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the adapter position stored by the view holder's onCreateContextMenu.
        int position
            = menuItem.getItemId();

        // A menu built for NO_POSITION (-1) is left to the base class.
        if(position != RecyclerView.NO_POSITION) {
            switch (menuItem.getGroupId()) {
                case 1 :
                    if (isWallpaperEnabled) {
                        // Stored in a field so the rationale dialog's listener, which runs later,
                        // uses the same request code.
                        permissionRequestCode
                            = REQUEST_WALLPAPER_PERMISSION;
                        pendingPosition
                            = position;

                        // If already granted the wallpaper is set now; otherwise a rationale
                        // dialog or a direct request follows, and the outcome comes back through
                        // onRequestPermissionsResult with pendingPosition.
                        if(ContextCompat.checkSelfPermission(
                            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                final String permissionRequiredMessage
                                    = getString(R.string.file_save_permission_request);
                                final
                                DialogInterface.OnClickListener actionListener
                                    = new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialogInterface, int which) {
                                            // Only the positive button requests the permission;
                                            // cancel just closes the dialog.
                                            if (which == DialogInterface.BUTTON_POSITIVE)
                                                ActivityCompat.requestPermissions(Gallery226797.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    permissionRequestCode);
                                        }
                                    };

                                new AlertDialog.Builder(this)
                                        .setMessage(permissionRequiredMessage)
                                        .setPositiveButton(android.R.string.ok, actionListener)
                                        .setNegativeButton(android.R.string.cancel, actionListener)
                                        .create()
                                        .show();
                            }
                            else
                                ActivityCompat.requestPermissions(this, new String[]
                                    {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WALLPAPER_PERMISSION);
                        }
                        else
                            setAsWallpaper(pendingPosition);
                    }
                    break;

                // Group 2 has no action but is still reported as handled.
                case 2 :
                    break;

                case 3 :
                    if (isShareEnabled) {
                        // Null when sharing is off or the position has no file name, in which case
                        // nothing starts.
                        Intent shareIntent
                            = prepareSharingMedia(position);
                        if(shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                default:
                    // Group ids this screen does not know go to the base class.
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        } else
            return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Add broadcast receiver for set as wallpaper actions
        final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Every system wallpaper change reaches this receiver, including ones from other apps;
        // wallpaperPending decides whether it reacts.
        registerReceiver(wallpaperChangeReceiver, filter);

        // Retrieve index grid style
        if (gridStyle == undefined)
            gridStyle = GridStyleProvider.getGridStyle(this);
        // Base class setup runs after the grid style is known and before the views below are
        // looked up.
        setupActivity();

        // Initialize recycler view to attach adapter to layout
        recyclerView = findViewById(R.id.recycler);
        if(recyclerView != null) {
            // Compute column count and width from the display size
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // Example: a 1000 x 1800 display gives min(333, 600) = 333; 1000 / 333 = 3, and since
            // 3 < 3.003 the count rises to 4, then columnWidth = 1000 / 4 = 250.
            columnWidth
                = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount
                = display.getWidth() / columnWidth;
            // The double comparison detects a remainder from the integer division; adding a column
            // and recomputing the width below keeps the columns within the display width.
            if (columnCount < (double) display.getWidth() / columnWidth)
                columnCount
                    += 1;
            columnWidth
                = display.getWidth() /  columnCount;

            // The recycler's own size does not depend on the adapter contents, which lets it skip
            // relayout when items change.
            recyclerView.setHasFixedSize(true);

            // Set layout and load adapters setting decoration based on layout type
            switch (layoutType) {
                case 0 :
                     layoutManager = new LinearLayoutManager(this);
                     break;
                case 1 :
                    // Grid columns come from the count computed above.
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default :
                    layoutManager = new LinearLayoutManager(this);
            }

            recyclerView.setLayoutManager(layoutManager);

            photoAdapter
                = new PhotoAdapter(this, columnWidth, this);

            // Add grid item decoration for grid layout
            if (layoutType == 1)
                recyclerView.addItemDecoration(
                    new SpaceItemDecoration(this, 4.f));

            // The adapter is attached last, after the layout manager and decoration are in place.
            recyclerView.setAdapter(photoAdapter);
        }

        LinearLayout contentAdLayout
            = findViewById(R.id.contentAdLayout);
        // Loaded here as well as in loadAds, into the same container.
        ContentAdHelper.load(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove activity wallpaper broadcast receiver
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // On a grant the remembered position is used; a denial or empty result does nothing.
            case REQUEST_WALLPAPER_PERMISSION: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsWallpaper(pendingPosition);
                }
            }
            // Ends handling so this request code never reaches the base class.
            return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // Local methods to manage set as wallpaper action and shared media
    private void setAsWallpaper(int position) {
        // Guards direct calls such as the one from onRequestPermissionsResult.
        if(!isWallpaperEnabled)
            return;
        // API 9 and later, or a helper preference for a chooser, go through chooseSetAsWallpaper;
        // the direct streaming branch only runs on older devices whose helper does not prefer one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
            || WallpaperHelper.prefersChooser())
            chooseSetAsWallpaper(position);
        else {
            final String assetPath
                = assetPathFor(position);
            if (assetPath != "") {
                try {
                    // Raised before setStream so the change broadcast that follows is recognized
                    // as ours, and lowered on failure so a later unrelated change is not
                    // announced.
                    wallpaperPending = true;

                    final AssetManager assets
                        = getResources().getAssets();
                    final InputStream assetStream
                        = assets.open(assetPath);

                    final WallpaperManager wallpaperManager
                        = WallpaperManager.getInstance(this);
                    try {
                        wallpaperManager.setStream(assetStream);
                    } finally {
                        // Closes the asset stream whether or not setStream throws.
                        assetStream.close();
                    }
                } catch (final IOException noWallpaperEx) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Copies the image into shared storage, finds or creates its media entry and lets the user
     * pick an app to set it with; a missing chooser falls back to the helper or to streaming the
     * asset directly.
     */
    private void chooseSetAsWallpaper(int position) {
        if(!isWallpaperEnabled)
            return;
        final String assetPath
            = assetPathFor(position);
        if (assetPath != "") {
            // Returns a file URI of the saved copy, or null if it could not be made; useName true
            // names the copy "wallpaper".
            final Uri savedImageUri
                = prepareImageFile(position, isWallpaperEnabled);
            // A null saved URI skips the MediaStore lookup, and a null media URI means no chooser
            // is started.
            final Uri mediaFileUri = savedImageUri == null ? null
                : findOrInsertMediaUri(this, new File(savedImageUri.getPath()));

            if (mediaFileUri != null) {
                final Intent wallpaperIntent
                    = new Intent(Intent.ACTION_ATTACH_DATA);
                wallpaperIntent.setDataAndType(mediaFileUri, "image/*");
                wallpaperIntent.putExtra("mimeType", "image/*");
                // The receiving app is granted access to the media URI it is handed.
                wallpaperIntent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                final Intent chooserIntent
                    = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                // NEW_TASK lets the chooser's target start in its own task.
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Let the user pick an app to set the image with
                try {
                    startActivity(chooserIntent);
                } catch (final ActivityNotFoundException cannotUseByDefaultEx) {
                    /*
                     * No activity handles the chooser; use the helper's fallback if it has one,
                     * otherwise set the wallpaper directly.
                     */
                    if (!WallpaperHelper.hasFallback()) {
                        // Repeats the direct streaming path of setAsWallpaper, with the same
                        // pending flag handling.
                        try {
                            if (assetPath != "") {
                                try {
                                    wallpaperPending = true;

                                    final AssetManager assets
                                        = getResources().getAssets();
                                    final InputStream assetStream
                                        = assets.open(assetPath);

                                    final WallpaperManager wallpaperManager
                                        = WallpaperManager.getInstance(this);
                                    try {
                                        wallpaperManager.setStream(assetStream);
                                    } finally {
                                        assetStream.close();
                                    }
                                } catch (final IOException noWallpaperEx) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (final NullPointerException assetErrorEx) {
                            // Do nothing
                        }
                    } else {
                        // The helper's fallback replaces direct streaming when it has one.
                        WallpaperHelper.runFallback(this);
                    }
                }
            }
        }
    }

    /**
     * Maps a position to the full-size asset path, or "" when that array entry is empty; positions
     * outside the array throw ArrayIndexOutOfBoundsException.
     */
    private String assetPathFor(int position) {
        final Resources actualResources
            = getResources();
        final String[] contentPhotoFiles
            = actualResources.getStringArray(R.array.Gallery226797_photo_files);

        if (!"".equals(contentPhotoFiles[position]))
            return contentAssetsDirPath + "gallery_0/" + contentPhotoFiles[position];
        else
            return "";
    }

    /**
     * Copies the asset at the position into the app's folder under the public Pictures directory
     * and returns its file URI, or null on any failure. With useName true the base name becomes
     * "wallpaper" and keeps the asset's extension, so "photo_12.png" is saved as "wallpaper.png",
     * or "wallpaper1.png" if that exists; otherwise the asset's own file name is kept.
     */
    private Uri prepareImageFile(int position, boolean useName) {
        final String assetPath
            = assetPathFor(position);
        final Uri savedImageUri;
        final File imageFile;

        if (assetPath != "") {
            final Uri mediaUri
                = Uri.parse(assetPath);
            if (mediaUri != null) {
                String savedFileName = mediaUri.getLastPathSegment();
                // The extension includes the dot, e.g. ".png" from "photo_12.png".
                String fileExtension = savedFileName.substring(savedFileName.lastIndexOf("."));

                // Prepare file name depending on use. Will generate dummy names if no value found to attach file
                if (useName) {
                    if ((savedFileName != null) && !"".equals(savedFileName)) {
                        fileExtension = savedFileName.substring(savedFileName.lastIndexOf("."));
                        savedFileName = "wallpaper";
                    } else {
                        savedFileName = "wallpaper";
                        fileExtension = ".jpg";
                    }
                } else if ((savedFileName == null) || "".equals(savedFileName)) {
                    savedFileName = "image";
                    fileExtension = ".jpg";
                }

                final File picturesDir;
                // From API 8 the platform's public Pictures directory is used; earlier devices
                // build the same path by hand under external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                    picturesDir = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Aesthetic Collage Wallpapers");
                else
                    picturesDir = new File(
                        Environment.getExternalStorageDirectory() + File.separator
                            + "Pictures" + File.separator + "Aesthetic Collage Wallpapers");

                // Creates the folder and any missing parents on first use.
                if (!picturesDir.exists())
                    picturesDir.mkdirs();
                final String savedFileDir
                    = picturesDir.getAbsolutePath();

                final String savedFilePath;
                if (savedFileDir != null)
                    savedFilePath = uniqueFileUri(savedFileDir, savedFileName, fileExtension);
                else
                    savedFilePath = null;

                if (savedFilePath != null) {
                    // Parsing the file URI back gives the plain path for the File used as the copy
                    // target.
                    savedImageUri
                        = Uri.parse(savedFilePath);
                    if (savedImageUri != null)
                        imageFile
                            = new File(savedImageUri.getPath());
                    else
                        imageFile = null;
                } else {
                    savedImageUri = null;
                    imageFile = null;
                }

                // After copying, the media scan broadcast asks the system to index the new file so
                // gallery apps can find it.
                if (imageFile != null) {
                    try {
                        final AssetManager assets
                            = getResources().getAssets();
                        final AssetFileDescriptor assetFd
                            = assets.openFd(assetPath);
                        copyAsset(assetFd, imageFile);

                        final Intent mediaScanIntent
                            = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savedImageUri);
                        sendBroadcast(mediaScanIntent);
                    } catch (final IOException cannotCopyAssetEx) {
                        cannotCopyAssetEx.printStackTrace();
                        // A missing or partial copy is not offered to the chooser.
                        imageFile.delete();
                        // Returning null stops chooseSetAsWallpaper from offering anything.
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return null;
                    }
                }
                // The file URI of the finished copy, later converted to a content URI by
                // findOrInsertMediaUri.
                return savedImageUri;
            }
        }
        return null;
    }

    /**
     * Resolves a file path to a MediaStore content URI by matching the DATA column. An existing
     * row gives the base URI with its id appended, e.g. id 42 ends in "/42"; otherwise a new row
     * is inserted if the file exists, else null. The cursor is closed in finally on all three
     * paths.
     */
    private static Uri findOrInsertMediaUri(final Context context, final File imageFile) {
        final String imagePath = imageFile.getAbsolutePath();
        final ContentResolver resolver = context.getContentResolver();
        final Uri mediaStoreUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        final Cursor cursor = resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { imagePath },
                null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Only the _ID column was requested, so the index is looked up from that
                // projection.
                final int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                final int id = cursor.getInt(idIndex);
                return Uri.withAppendedPath(mediaStoreUri, String.valueOf(id));
            } else if (imageFile.exists()) {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, imagePath);
                return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private static String uniqueFileUri(String fileDir, String fileName, String fileExtension)
    {
        int uniqueCount = 0;
        String uniqueName = fileName + fileExtension;

        File uniqueFile = new File(fileDir, uniqueName);
        while (uniqueFile.exists()) {
            uniqueCount++;
            uniqueName = fileName + uniqueCount + fileExtension;
            uniqueFile = new File(fileDir, uniqueName);
        }

        return "file://" + fileDir + File.separator + uniqueName;
    }

    /**
     * Streams the asset into the target file with an 8 KB buffer; copy and close failures are
     * logged and rethrown so prepareImageFile can delete the partial file.
     */
    private static void copyAsset(final AssetFileDescriptor openFileDescriptor, final File copyToFile) throws IOException {
        BufferedOutputStream fout = null;
        BufferedInputStream fin = null;

        try {
            final byte[] buffer = new byte[8192];
            fin = new BufferedInputStream(openFileDescriptor.createInputStream());
            fout = new BufferedOutputStream(new FileOutputStream(copyToFile));

            // read returns -1 at end of stream, and only the bytes actually read are written each
            // pass.
            for (int bytes = fin.read(buffer); bytes != -1; bytes = fin.read(buffer)) {
                fout.write(buffer, 0, bytes);
            }
        } catch (final IOException copyFailedEx) {
            copyFailedEx.printStackTrace();
            throw copyFailedEx;
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
                if (fout != null) {
                    fout.close();
                }
            } catch (final IOException streamCloseFailedEx) {
                streamCloseFailedEx.printStackTrace();
                throw streamCloseFailedEx;
            }
        }
    }

    /**
     * Builds a share chooser whose stream points to the content provider URI for the asset, the
     * provider's authority prefix followed by the asset path, e.g.
     * ".../Gallery226797/gallery_0/x.jpg". The type is always "image/jpeg", and null is returned
     * when sharing is off or the position has no file.
     */
    private Intent prepareSharingMedia(int position) {
        if (isShareEnabled) {
            final Intent shareIntent
                = new Intent(Intent.ACTION_SEND);
            final String fileMimeType
                = "image/jpeg";

            shareIntent.setType(fileMimeType);
            final String photoPath
                = assetPathFor(position);
            if (photoPath != "") {
                shareIntent.putExtra(
                    Intent.EXTRA_STREAM,
                    Uri.parse(
                        "content://id.ralsalin.aestheticcollagewallpapers.provider.FileAssetProvider/"
                            .concat(photoPath)));
                return Intent.createChooser(
                    shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    // Receiver class to listen wallpaper change event.
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        /**
         * As an inner class it reads and clears the activity's wallpaperPending flag, so each
         * change started here is confirmed once and later changes stay silent.
         */
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
