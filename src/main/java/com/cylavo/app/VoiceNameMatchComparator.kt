/*
 * Breaks ties left by the previous comparator by putting the voice named currentName first.
 * Elements must be Voice, or the casts throw.
 */
package com.cylavo.app

import android.speech.tts.Voice

internal class VoiceNameMatchComparator<T>(
    private val previous: Comparator<T>,
    private val currentName: String,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousResult = previous.compare(a, b)
        if (previousResult != 0) return previousResult
        val first = a as Voice
        val second = b as Voice
        // Because false sorts before true, swapping the arguments ranks the matching voice
        // earlier.
        return compareValues(
            second.name == currentName,
            first.name == currentName,
        )
    }
}
