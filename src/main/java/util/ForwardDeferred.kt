package util

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.completeWith

// Completes target with source's value, or with its failure.
suspend fun <T> forwardDeferred(source: Deferred<T>, target: CompletableDeferred<T>) {
    target.completeWith(runCatching { source.await() })
}
