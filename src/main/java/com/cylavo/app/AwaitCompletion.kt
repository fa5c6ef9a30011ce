/*
 * Suspends until the given deferred completes, returning nothing.
 */
package com.cylavo.app

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitCompletion(completed: CompletableDeferred<Unit>) {
    completed.await()
}
