// Stand-in for pocketsphinx-android (edu.cmu.pocketsphinx): only its Java half is served, without the
// JNI library and the Spanish model es-es-ptm, so this stand-in decodes text (Microphone.say) instead of audio.
package edu.cmu.pocketsphinx;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** The stand-in's microphone: spoken words are handed in as text. */
public final class Microphone {
    /** Recognizers between startListening and stop, cancel, shutdown or a timeout. */
    static final Set<SpeechRecognizer> LISTENING = Collections.synchronizedSet(new LinkedHashSet<>());

    private Microphone() {
    }

    /**
     * Hands the words to every listening recognizer, on the main thread (posted there when called from
     * another thread). Returns whether a recognizer accepted them (off the main thread: will be handed to one).
     */
    public static boolean say(String words) {
        String text = normalize(words);
        if (Looper.myLooper() == Looper.getMainLooper()) return deliver(text);
        boolean heard = false;
        for (SpeechRecognizer recognizer : listening()) heard |= recognizer.accepts(text);
        if (heard) new Handler(Looper.getMainLooper()).post(() -> deliver(text));
        return heard;
    }

    static String normalize(String words) {
        return words.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    private static boolean deliver(String text) {
        boolean accepted = false;
        for (SpeechRecognizer recognizer : listening()) accepted |= recognizer.hear(text);
        return accepted;
    }

    private static List<SpeechRecognizer> listening() {
        synchronized (LISTENING) {
            return new ArrayList<>(LISTENING);
        }
    }
}
