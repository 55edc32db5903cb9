/*
 * Creating the helper starts the TextToSpeech engine, which reports back through onInit. process
 * either runs a synthesis at once or parks it as the single pending job, which onInit then runs.
 * The result reaches the listener through the engine's progress callbacks.
 */
package com.lorrabex.scan.utils.ss;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;

/** Speaks a text into a wav file with the device's speech engine, once the engine has started. */
public class SpeechSynthesisHelper implements TextToSpeech.OnInitListener {
    /**
     * This value differs from TextToSpeech.SUCCESS and ERROR, so it marks only the time before
     * onInit has reported.
     */
    private static final int INIT_PENDING = 1;
    private final TextToSpeech mTts;
    private int mInitStatus = INIT_PENDING;
    private Runnable mPendingJob;

    public interface OnSpeechSynthesisListener {
        void onSuccess();

        void onError(String errMsg);
    }

    public SpeechSynthesisHelper(Context context) {
        mTts = new TextToSpeech(context, this);
    }

    /**
     * Shares its lock with process, so a job cannot slip in between reading the status and storing
     * the pending job.
     */
    @Override
    public synchronized void onInit(int status) {
        mInitStatus = status;
        // A job that arrived before start-up runs now, after the status has been stored, so it
        // also reports a failed start.
        if (mPendingJob != null) {
            Runnable job = mPendingJob;
            mPendingJob = null;
            job.run();
        }
    }

    /** Runs now when the engine is up, else as soon as it reports its start. */
    public synchronized void process(String text, String wavPath, OnSpeechSynthesisListener listener) {
        Runnable job = () -> synthesize(text, wavPath, listener);
        if (mInitStatus == INIT_PENDING) {
            // Only one job can wait. A second call before start-up replaces the first, and the
            // first listener is never called.
            mPendingJob = job;
        } else {
            job.run();
        }
    }

    private void synthesize(String text, String wavPath, OnSpeechSynthesisListener listener) {
        if (mInitStatus != TextToSpeech.SUCCESS) {
            listener.onError("speech engine failed to start");
            return;
        }
        File wav = new File(wavPath);
        // The parent folder is created so the engine can write the file there.
        wav.getParentFile().mkdirs();
        // The progress listener is replaced on each call, so overlapping syntheses all report to
        // the most recent listener.
        mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                listener.onSuccess();
            }

            @Override
            public void onError(String utteranceId) {
                listener.onError("speech synthesis failed");
            }
        });
        // A return value other than SUCCESS means the request was not queued, so no progress
        // callback will come and the error is reported here instead.
        if (mTts.synthesizeToFile(text, null, wav, "speech") != TextToSpeech.SUCCESS) {
            listener.onError("speech synthesis failed");
        }
    }

    public void recycle() {
        mTts.shutdown();
    }
}
