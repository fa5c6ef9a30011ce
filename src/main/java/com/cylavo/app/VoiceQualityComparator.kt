/*
 * On a tie from the previous comparator, orders voices by descending quality. The arguments are
 * swapped in compareValues so higher quality comes first.
 */
package com.cylavo.app

import android.speech.tts.Voice

internal class VoiceQualityComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousResult = previous.compare(a, b)
        if (previousResult != 0) return previousResult
        val first = a as Voice
        val second = b as Voice
        return compareValues(second.quality, first.quality)
    }
}
