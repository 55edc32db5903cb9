// Stand-in for the com.zachary.ffmpeg library, which no registry serves: it hands each job to the
// machine's ffmpeg (Debian's package) on the calling thread and reports its exit code and output.
package com.zachary.ffmpeg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class FFmpegUtil {
    /** Shifts the audio in srcPath later by delaySeconds into dstPath. */
    public static void delayAudio(String srcPath, int delaySeconds, String dstPath, OnFFmpegHandleListener listener) {
        run(listener, "ffmpeg", "-y", "-i", srcPath, "-af", "adelay=" + delaySeconds * 1000 + ":all=1", dstPath);
    }

    /** Mixes the voice over the music into dstPath, as long as the music. */
    public static void mixAudio(String musicPath, String voicePath, String dstPath, OnFFmpegHandleListener listener) {
        run(listener, "ffmpeg", "-y", "-i", musicPath, "-i", voicePath, "-filter_complex", "amix=inputs=2:duration=first", dstPath);
    }

    private static void run(OnFFmpegHandleListener listener, String... command) {
        listener.onBegin();
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(output);
            }
            listener.onEnd(process.waitFor(), output.toString());
        } catch (Exception e) {
            listener.onEnd(-1, String.valueOf(e.getMessage()));
        }
    }
}
