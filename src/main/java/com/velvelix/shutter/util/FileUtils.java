/*
 * Small file checks that do not throw: failures are logged or reported to Crashlytics and turned
 * into false or 0.
 */
package com.velvelix.shutter.util;

import com.velvelix.shutter.logging.ErrorLogger;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * A null path makes the File constructor throw, which is logged and gives false.
     */
    public static boolean fileExists(String path) {
        try {
            if ((new File(path)).exists()) {
                return true;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return false;
    }

    /**
     * Reads the size as the bytes available from a freshly opened stream. A missing file or any
     * error gives 0, and the stream is closed in finally whenever it was opened.
     */
    public static long getFileSize(File f) {
        long size = 0;
        FileInputStream fi = null;

        try {
            if (f.exists()) {
                fi = new FileInputStream(f);
                size = fi.available();
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        } finally {
            try {
                if (fi != null) {
                    fi.close();
                }
            } catch (IOException e) {
                Crashlytics.logException(e);
            }
        }

        return size;
    }

}
