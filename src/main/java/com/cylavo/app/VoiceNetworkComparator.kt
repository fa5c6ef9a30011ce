/*
 * On a tie from the previous comparator, orders voices that work offline before ones needing a
 * network connection, because false sorts before true.
 */
package com.cylavo.app

import android.speech.tts.Voice

internal class VoiceNetworkComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousResult = previous.compare(a, b)
        if (previousResult != 0) return previousResult
        val first = a as Voice
        val second = b as Voice
        return compareValues(
            first.isNetworkConnectionRequired,
            second.isNetworkConnectionRequired,
        )
    }
}
