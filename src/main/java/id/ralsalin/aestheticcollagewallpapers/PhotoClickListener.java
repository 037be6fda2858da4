/*
 * One callback that takes the grid position of the photo to open.
 */
package id.ralsalin.aestheticcollagewallpapers;

public interface PhotoClickListener {
    void openPhotoDetail(int position);
}
