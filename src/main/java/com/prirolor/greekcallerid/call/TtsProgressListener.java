package com.prirolor.greekcallerid.call;

import android.speech.tts.UtteranceProgressListener;

/**
 * Releases the audio focus held by FlashToastService once an utterance finishes speaking.
 */
class TtsProgressListener extends UtteranceProgressListener {
    final FlashToastService service;

    TtsProgressListener(FlashToastService service) {
        this.service = service;
    }

    @Override
    public void onStart(String utteranceId) {
        // Nothing to do
    }

    /**
     * Focus is released only here; start and error events leave it unchanged.
     */
    @Override
    public void onDone(String utteranceId) {
        // When the text has been spoken, abandon the audio focus
        service.audioManager.abandonAudioFocus(service.focusListener);
    }

    @Override
    public void onError(String utteranceId) {
        // Nothing to do
    }
}
