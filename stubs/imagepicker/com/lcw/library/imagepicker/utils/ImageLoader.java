// Stand-in for ImagePicker (com.lcw.library.imagepicker): the image loader the picker draws its images with.
package com.lcw.library.imagepicker.utils;

import android.widget.ImageView;

/**
 * Puts images from local paths into the picker's views. The app hands one to
 * ImagePicker.setImageLoader.
 */
public interface ImageLoader {
    /** A thumbnail in the picker's grid. */
    void loadImage(ImageView imageView, String imagePath);

    /** The full-size preview shown on a long press. */
    void loadPreImage(ImageView imageView, String imagePath);

    /** Called when the picker closes, to let go of cached images. */
    void clearMemoryCache();
}
