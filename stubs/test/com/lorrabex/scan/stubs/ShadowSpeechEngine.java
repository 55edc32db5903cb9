// Stand-in for the device's speech engine under Robolectric, whose own TextToSpeech shadow never
// reports that the engine started and writes the text instead of audio. Registered in
// src/test/resources/robolectric.properties: it reports the start on the main thread and speaks
// each text into a real wav file with the machine's espeak-ng (Debian's package).
package com.lorrabex.scan.stubs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;

@Implements(TextToSpeech.class)
public class ShadowSpeechEngine extends ShadowTextToSpeech {
    @Implementation
    @Override
    protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
                                   String packageName, boolean useFallback) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        new Handler(Looper.getMainLooper()).post(() -> listener.onInit(TextToSpeech.SUCCESS));
    }

    @Implementation
    @Override
    protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) {
        // Blocks until espeak-ng ends and reports onDone or onError before returning, always in
        // the cmn voice; Android's TextToSpeech queues the text and reports later on another
        // thread.
        int exit;
        try {
            exit = new ProcessBuilder("espeak-ng", "-v", "cmn", "-w", file.getPath(), text.toString())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        } catch (Exception e) {
            exit = -1;
        }
        // The text was taken, so how its synthesis ended is told to the listener alone, as the engine does.
        if (exit != 0) {
            getUtteranceProgressListener().onError(utteranceId);
        } else {
            getUtteranceProgressListener().onDone(utteranceId);
        }
        return TextToSpeech.SUCCESS;
    }
}
