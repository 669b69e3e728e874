package app.suspend

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import util.forwardDeferred

// Runs `block` and hands the deferred it returns, together with `target`, to `forwardDeferred`.
suspend fun <T> awaitAndApplyContinuation(block: suspend () -> Deferred<T>, target: CompletableDeferred<T>) {
 // If block throws, the exception propagates and target is never passed to forwardDeferred.
 forwardDeferred(block(), target)
}
