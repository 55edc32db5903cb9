/*
 * A blocking HTTP download helper; callers must not run it on the main thread.
 */
package com.lorrabex.scan.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {
    /** Downloads url to path on the calling thread, making its folders, and returns the file. */
    public static File syncDownloadFile(String url, String path) throws IOException {
        File file = new File(path);
        // getParentFile returns null for a bare file name, so path must include a folder part.
        file.getParentFile().mkdirs();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // disconnect runs in finally, so the connection is released whether the copy succeeds
            // or throws.
            conn.disconnect();
        }
        return file;
    }
}
