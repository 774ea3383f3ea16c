/*
 * Helpers for finding external and removable storage paths, checking or appending an id on a
 * content URI, starting an activity by class, and showing toasts. The storage methods read only
 * the file system and environment variables, and they report nothing found as null or an empty
 * array.
 */
package com.velvelix.shutter.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class DeviceUtils {

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns the first of a fixed list of names under /storage/ that is a writable directory, or
     * null.
     */
    public static String findExternalSdCard() {
        String[] possibleSdcardNames = new String[]{"extSdCard", "external_sd", "ext_sd", "external"};

        for (String name : possibleSdcardNames) {
            File file = new File("/storage/", name);
            if (file.isDirectory() && file.canWrite()) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * The result comes from a HashSet, so its order is unspecified and duplicates collapse. It is
     * empty when no variable yields a path.
     */
    public static String[] getStorageDirectories() {
        // Final set of paths
        final Set<String> availableDirectoriesSet = new HashSet<String>();

        final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        final String rawSecondaryStorage = System.getenv("SECONDARY_STORAGE");

        // EXTERNAL_STORAGE is used only when EMULATED_STORAGE_TARGET is empty and
        // SECONDARY_STORAGE is unset. A SECONDARY_STORAGE that is set but empty still skips it.
        if (!TextUtils.isEmpty(rawEmulatedStorageTarget) || rawSecondaryStorage != null) {
            // Device has emulated or secondary storage
        } else {
            // Device has physical external storage.
            if (!TextUtils.isEmpty(rawExternalStorage)) {
                availableDirectoriesSet.add(rawExternalStorage);
            }
        }

        if (!TextUtils.isEmpty(rawSecondaryStorage)) {
            final String SDCARD = "sdcard";
            // Add all secondary storage paths.
            String[] splitSecondaryStorage = rawSecondaryStorage.split(File.pathSeparator);
            if (splitSecondaryStorage.length > 0) {
                for (int i = 0; i < splitSecondaryStorage.length; i++) {
                    // Entries are split on the path separator and kept only if they contain
                    // "sdcard": "/storage/sdcard1:/storage/usbdisk" keeps just "/storage/sdcard1".
                    if (splitSecondaryStorage[i].contains(SDCARD)) {
                        availableDirectoriesSet.add(splitSecondaryStorage[i]);
                    }
                }
            }
        }

        final String[] paths = new String[availableDirectoriesSet.size()];
        return availableDirectoriesSet.toArray(paths);
    }

    /**
     * If the URI already ends in a numeric id, it is returned unchanged even when that id differs
     * from id; the mismatch is only logged. A non-numeric last segment makes parseId throw, and id
     * is appended instead.
     */
    public static Uri appendId(long id, Uri uri) {
        try {
            long idNum = ContentUris.parseId(uri);
            if (idNum != id) {
                Log.e("AndroidUtils", "id mismatch");
            }
        } catch (NumberFormatException e) {
            uri = ContentUris.withAppendedId(uri, id);
        }
        return uri;
    }

    public static void startActivityForClass(Context context, Object target) {
        Intent intent = new Intent();
        // target must be a Class, or the cast throws ClassCastException.
        intent.setClass(context, (Class<?>)target);
        context.startActivity(intent);
    }

    /**
     * The overloads without a duration use Toast.LENGTH_LONG, and the int versions take a string
     * resource id.
     */
    public static void showToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_LONG);
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void showToast(Context context, int text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void showToast(Context context, int text) {
        showToast(context, text, Toast.LENGTH_LONG);
    }

    public static void showCenteredToast(Context context, int text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showCenteredToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
