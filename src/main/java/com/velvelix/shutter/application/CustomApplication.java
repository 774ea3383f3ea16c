/*
 * Keeps a static handle to the application, set in onCreate, and sets up the image loader there
 * with a decoder that wraps the base one. Both trackEvent overloads only write text through
 * ErrorLogger.logText.
 */
package com.velvelix.shutter.application;

import android.app.Application;

import com.velvelix.shutter.image.ThumbnailDecoder;
import com.velvelix.shutter.logging.ErrorLogger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;

public class CustomApplication extends Application {

    /**
     * Null until onCreate has run.
     */
    private static CustomApplication instance;

    public static CustomApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Videos have no image stream, so the decoder falls back to a video frame for them.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .imageDecoder(new ThumbnailDecoder(new BaseImageDecoder(false)))
                .build();
        ImageLoader.getInstance().init(config);
    }

    public static void trackEvent(String category, String action) {
        ErrorLogger.logText(category, " > " + action);
    }

    public static void trackEvent(String category, String action, long value) {
        // For example, action "zoom" with value 3 logs " > zoom = 3" under its category.
        ErrorLogger.logText(category, " > " + action + " = " + value);
    }
}
