// Stand-in for pocketsphinx-android (edu.cmu.pocketsphinx): only its Java half is served, without the
// JNI library and the Spanish model es-es-ptm, so this stand-in decodes text (Microphone.say) instead of audio.
package edu.cmu.pocketsphinx;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Decodes the words Microphone.say hands in against the active search: a keyphrase search takes its
 * phrase, a grammar search a phrase of its JSGF grammar. Listeners are called on the main thread.
 */
public class SpeechRecognizer {
    private static final int NO_TIMEOUT = -1;

    /** The dictionary's words; null when no dictionary was set. */
    private final Set<String> vocabulary;
    private final Map<String, Set<String>> searches = new HashMap<>();
    private final List<RecognitionListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutEvent = this::timeout;
    private volatile boolean listening;
    private boolean shutDown;
    private String searchName;
    private int timeout = NO_TIMEOUT;
    /** Changes whenever decoding stops or restarts, which ends the utterance being delivered. */
    private int session;

    SpeechRecognizer(Set<String> vocabulary) {
        this.vocabulary = vocabulary;
    }

    public void addListener(RecognitionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RecognitionListener listener) {
        listeners.remove(listener);
    }

    public void addKeyphraseSearch(String name, String phrase) {
        searches.put(name, Collections.singleton(Microphone.normalize(phrase)));
    }

    public void addGrammarSearch(String name, File file) {
        try {
            searches.put(name, Jsgf.read(file));
        } catch (IOException e) {
            throw new RuntimeException("Cannot read grammar " + file, e);
        }
    }

    public boolean startListening(String searchName) {
        return startListening(searchName, NO_TIMEOUT);
    }

    /** Returns false while already listening or after shutdown. */
    public boolean startListening(String searchName, int timeout) {
        if (listening || shutDown) return false;
        if (!searches.containsKey(searchName)) throw new RuntimeException("No search named " + searchName);
        this.searchName = searchName;
        this.timeout = timeout;
        session++;
        listening = true;
        Microphone.LISTENING.add(this);
        scheduleTimeout();
        return true;
    }

    public boolean stop() {
        return end();
    }

    public boolean cancel() {
        return end();
    }

    public void shutdown() {
        end();
        shutDown = true;
    }

    public String getSearchName() {
        return searchName;
    }

    private boolean end() {
        session++;
        mainHandler.removeCallbacks(timeoutEvent);
        Microphone.LISTENING.remove(this);
        boolean wasListening = listening;
        listening = false;
        return wasListening;
    }

    boolean accepts(String words) {
        if (!listening || !searches.get(searchName).contains(words)) return false;
        if (vocabulary != null) {
            for (String word : words.split(" ")) {
                if (!vocabulary.contains(word)) return false;
            }
        }
        return true;
    }

    /** Delivers an utterance on the main thread; returns whether the active search accepted it. */
    boolean hear(String words) {
        if (!accepts(words)) return false;
        mainHandler.removeCallbacks(timeoutEvent);
        int utterance = session;
        Hypothesis hypothesis = new Hypothesis(words);
        for (RecognitionListener listener : listeners) {
            if (utterance != session) return true;
            listener.onBeginningOfSpeech();
        }
        for (RecognitionListener listener : listeners) {
            if (utterance != session) return true;
            listener.onPartialResult(hypothesis);
        }
        for (RecognitionListener listener : listeners) {
            if (utterance != session) return true;
            listener.onEndOfSpeech();
        }
        if (utterance == session) scheduleTimeout();
        return true;
    }

    private void scheduleTimeout() {
        if (timeout > 0) mainHandler.postDelayed(timeoutEvent, timeout);
    }

    /** Nothing was accepted in time: decoding stops and every listener hears of it. */
    private void timeout() {
        end();
        for (RecognitionListener listener : listeners) listener.onTimeout();
    }
}
