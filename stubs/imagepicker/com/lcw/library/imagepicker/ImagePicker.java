// Stand-in for ImagePicker (com.lcw.library.imagepicker.ImagePicker): picks images (and videos) from the device's media.
package com.lcw.library.imagepicker;

import android.app.Activity;
import android.content.Intent;

import com.lcw.library.imagepicker.utils.ImageLoader;

/**
 * The picker's settings, set in a chain before start. start opens ImagePickerActivity for a
 * result: RESULT_OK carries the chosen files' paths as a string list under EXTRA_SELECT_IMAGES.
 */
public class ImagePicker {
    public static final String EXTRA_SELECT_IMAGES = "selectItems";

    private static final ImagePicker INSTANCE = new ImagePicker();

    private String title = "";
    private boolean showCamera;
    private boolean showImage = true;
    private boolean showVideo;
    private boolean singleType;
    private int maxCount = 1;
    private ImageLoader imageLoader;

    private ImagePicker() {
    }

    public static ImagePicker getInstance() {
        return INSTANCE;
    }

    public ImagePicker setTitle(String title) {
        this.title = title;
        return this;
    }

    /** Whether the grid starts with a camera cell that takes a new photo. */
    public ImagePicker showCamera(boolean showCamera) {
        this.showCamera = showCamera;
        return this;
    }

    public ImagePicker showImage(boolean showImage) {
        this.showImage = showImage;
        return this;
    }

    public ImagePicker showVideo(boolean showVideo) {
        this.showVideo = showVideo;
        return this;
    }

    /** Whether images and videos may not be chosen together. */
    public ImagePicker setSingleType(boolean singleType) {
        this.singleType = singleType;
        return this;
    }

    public ImagePicker setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public ImagePicker setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ImagePickerActivity.class), requestCode);
    }

    String getTitle() {
        return title;
    }

    boolean isShowCamera() {
        return showCamera;
    }

    boolean isShowImage() {
        return showImage;
    }

    boolean isShowVideo() {
        return showVideo;
    }

    boolean isSingleType() {
        return singleType;
    }

    int getMaxCount() {
        return maxCount;
    }

    ImageLoader getImageLoader() {
        return imageLoader;
    }
}
