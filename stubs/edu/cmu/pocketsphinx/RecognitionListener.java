// Stand-in for pocketsphinx-android (edu.cmu.pocketsphinx): only its Java half is served, without the
// JNI library and the Spanish model es-es-ptm, so this stand-in decodes text (Microphone.say) instead of audio.
package edu.cmu.pocketsphinx;

public interface RecognitionListener {
    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onPartialResult(Hypothesis hypothesis);

    void onResult(Hypothesis hypothesis);

    void onError(Exception e);

    void onTimeout();
}
