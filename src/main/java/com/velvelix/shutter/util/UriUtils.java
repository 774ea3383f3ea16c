package com.velvelix.shutter.util;

import android.content.ContentResolver;
import android.net.Uri;

public class UriUtils {

    /**
     * True for a file uri, the one kind whose path can be cut off it.
     */
    public static boolean isFileUri(String uri) {
        // Null, or a string with no scheme, gives false and does not throw.
        return uri != null && ContentResolver.SCHEME_FILE.equals(Uri.parse(uri).getScheme());
    }
}
