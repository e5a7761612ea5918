// Stand-in for pocketsphinx-android (edu.cmu.pocketsphinx): only its Java half is served, without the
// JNI library and the Spanish model es-es-ptm, so this stand-in decodes text (Microphone.say) instead of audio.
package edu.cmu.pocketsphinx;

public class Hypothesis {
    private final String hypstr;

    Hypothesis(String hypstr) {
        this.hypstr = hypstr;
    }

    public String getHypstr() {
        return hypstr;
    }
}
