package com.app.base.speech;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Speaks Chinese text through the platform's text-to-speech engine. A text given before the
 * engine is ready is spoken as soon as it is.
 */
public class TextSpeaker implements TextToSpeech.OnInitListener {
    private final TextToSpeech engine;
    private boolean ready;
    private String pending;

    public TextSpeaker(Context context) {
        engine = new TextToSpeech(context, this);
    }

    public void speak(String text) {
        if (ready) {
            engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
            pending = text;
        }
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            return;
        }
        engine.setLanguage(Locale.CHINESE);
        ready = true;
        if (pending != null) {
            speak(pending);
            pending = null;
        }
    }
}
