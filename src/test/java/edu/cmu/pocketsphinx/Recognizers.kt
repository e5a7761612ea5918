package edu.cmu.pocketsphinx

import org.robolectric.shadows.ShadowPausedAsyncTask

/**
 * Screens set their recognizers up at once (not on a background thread that may end after the test),
 * and what earlier tests' screens left listening stops: only this test's screens hear the words.
 */
fun resetMicrophone() {
    ShadowPausedAsyncTask.overrideExecutor { it.run() }
    Microphone.LISTENING.toList().forEach { it.stop() }
}

/** How many recognizers are listening now. */
fun listeningRecognizers(): Int = Microphone.LISTENING.size
