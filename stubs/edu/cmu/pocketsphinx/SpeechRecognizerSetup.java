// Stand-in for pocketsphinx-android (edu.cmu.pocketsphinx): only its Java half is served, without the
// JNI library and the Spanish model es-es-ptm, so this stand-in decodes text (Microphone.say) instead of audio.
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * The acoustic model, keyword threshold and raw log folder tune audio decoding, which this stand-in does
 * not do; the dictionary gives the words it can decode.
 */
public class SpeechRecognizerSetup {
    private File dictionary;

    private SpeechRecognizerSetup() {
    }

    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    public SpeechRecognizerSetup setAcousticModel(File model) {
        return this;
    }

    public SpeechRecognizerSetup setDictionary(File dictionary) {
        this.dictionary = dictionary;
        return this;
    }

    public SpeechRecognizerSetup setKeywordThreshold(float threshold) {
        return this;
    }

    public SpeechRecognizerSetup setRawLogDir(File rawLogDir) {
        return this;
    }

    /** Reads the dictionary: one word a line, then its phones; "word(2)" is a second pronunciation. */
    public SpeechRecognizer getRecognizer() throws IOException {
        Set<String> words = null;
        if (dictionary != null) {
            words = new HashSet<>();
            for (String line : Files.readAllLines(dictionary.toPath(), StandardCharsets.UTF_8)) {
                String[] fields = line.trim().split("\\s+");
                if (!fields[0].isEmpty()) words.add(fields[0].replaceAll("\\(\\d+\\)$", ""));
            }
        }
        return new SpeechRecognizer(words);
    }
}
