/*
 * Empties the media cache folder on external storage without removing the folder itself.
 */
package com.lorrabex.scan.utils.MediaPlayUtils;

import android.os.Environment;

import java.io.File;

/** The app's cache of played media, kept under ScanWorkspace/MediaCache. */
public class HttpProxyCacheUtil {
    /** Deletes every cached media file, so that a changed track is fetched again. */
    public static void clearCache() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "ScanWorkspace" + File.separator + "MediaCache").listFiles();
        // listFiles returns null when the folder does not exist, and then there is nothing to
        // clear.
        if (files == null) return;
        for (File file : files) {
            file.delete();
        }
    }
}
