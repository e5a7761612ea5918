package edu.cmu.pocketsphinx

/** Stops what screens of earlier tests left listening, so that only this test's screens hear the words. */
fun stopAllRecognizers() = Microphone.LISTENING.toList().forEach { it.stop() }
