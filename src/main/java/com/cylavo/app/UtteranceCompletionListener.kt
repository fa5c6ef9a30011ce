/*
 * Bridges text-to-speech progress callbacks to a CompletableDeferred. The deferred completes when
 * the matching utterance finishes or fails, so a waiter resumes either way. Callbacks for other
 * utterance IDs are ignored.
 */
package com.cylavo.app

import android.speech.tts.UtteranceProgressListener

import kotlinx.coroutines.CompletableDeferred

internal class UtteranceCompletionListener(
    private val utteranceId: String,
    private val completed: CompletableDeferred<Unit>
) : UtteranceProgressListener() {
    override fun onStart(id: String?) = Unit
    override fun onDone(id: String?) {
        if (id == utteranceId) completed.complete(Unit)
    }
    @Deprecated("Deprecated in Java")
    override fun onError(id: String?) {
        if (id == utteranceId) completed.complete(Unit)
    }
    override fun onError(id: String?, errorCode: Int) {
        if (id == utteranceId) completed.complete(Unit)
    }
}
