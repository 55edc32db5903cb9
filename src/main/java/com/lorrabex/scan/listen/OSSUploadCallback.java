/*
 * The upload contract for object storage: OssService posts every one of these methods through a
 * main-looper Handler.
 */
package com.lorrabex.scan.listen;

/** Reports one upload to object storage, on the main thread. */
public interface OSSUploadCallback {
    void onStart();

    void onSuccess();

    void onProgress(long currentSize, long totalSize, int progress);

    void onFailure(String msg);
}
