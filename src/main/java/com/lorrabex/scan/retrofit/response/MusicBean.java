/*
 * Gson fills uid from the upload or library reply.
 */
package com.lorrabex.scan.retrofit.response;

/** A track of the music library; an uploaded file becomes one. */
public class MusicBean {
    private long uid;

    public long getUid() {
        return uid;
    }
}
