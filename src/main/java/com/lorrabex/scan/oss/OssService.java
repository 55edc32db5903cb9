/*
 * A single shared instance sends one HTTP PUT per call and streams the file in 8192-byte chunks.
 * It posts onStart, then onProgress after each chunk, then exactly one of onSuccess or onFailure.
 */
package com.lorrabex.scan.oss;

import android.os.Handler;
import android.os.Looper;

import com.lorrabex.scan.App;
import com.lorrabex.scan.R;
import com.lorrabex.scan.listen.OSSUploadCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Puts files into object storage under a key, at the endpoint that the setting oss_endpoint names.
 * The upload runs on its own thread; the callback hears of it on the main thread.
 */
public class OssService {
    private static final OssService INSTANCE = new OssService();
    /**
     * The Handler is bound to the main looper, so every callback runs on the UI thread whichever
     * thread calls in.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static OssService getInstance() {
        return INSTANCE;
    }

    public void asyncPutImageByFile(String objKey, String filePath, OSSUploadCallback callback) {
        String endpoint = App.getInstance().getString(R.string.oss_endpoint);
        // onStart is posted rather than called, so it runs only after the caller's current
        // main-thread work finishes.
        mMainHandler.post(callback::onStart);
        new Thread(() -> {
            try {
                File file = new File(filePath);
                long total = file.length();
                // The object key is URL-encoded in UTF-8 and appended as the key query parameter.
                HttpURLConnection conn = (HttpURLConnection) new URL(endpoint + "?key=" + URLEncoder.encode(objKey, "UTF-8")).openConnection();
                conn.setRequestMethod("PUT");
                conn.setDoOutput(true);
                // Fixed-length mode sends the file size as Content-Length up front and streams
                // without buffering the whole body in memory.
                conn.setFixedLengthStreamingMode(total);
                long sent = 0;
                try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
                    byte[] buffer = new byte[8192];
                    // The loop ends when read returns -1 at end of file. For an empty file it
                    // never runs, so no progress is posted and total is never used as a divisor.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        sent += n;
                        long current = sent;
                        // The progress value is a whole percent. For example, 16384 of 65536 bytes
                        // gives 16384*100/65536 = 25.
                        mMainHandler.post(() -> callback.onProgress(current, total, (int) (current * 100 / total)));
                    }
                }
                int code = conn.getResponseCode();
                conn.disconnect();
                // Any 2xx status counts as success: 204/100 is 2, while 404/100 is 4 and goes to
                // onFailure.
                if (code / 100 == 2) {
                    mMainHandler.post(callback::onSuccess);
                } else {
                    mMainHandler.post(() -> callback.onFailure("upload failed: HTTP " + code));
                }
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null", so onFailure
                // never receives null.
                mMainHandler.post(() -> callback.onFailure(String.valueOf(e.getMessage())));
            }
        }).start();
    }
}
