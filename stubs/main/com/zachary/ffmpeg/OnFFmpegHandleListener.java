// Stand-in for the listener of the com.zachary.ffmpeg library, which no registry serves.
package com.zachary.ffmpeg;

public interface OnFFmpegHandleListener {
    void onBegin();

    /** resultCode 0 is success; resultMsg is what ffmpeg printed. */
    void onEnd(int resultCode, String resultMsg);
}
