package app.suspend

// Awaits the backend call that takes a single int.
suspend fun ServiceHost.intInvokeContinuation(n: Int): Any? = run {
 // Suspends until the deferred completes; await rethrows its failure.
 backend.invokeInt(n).await()
}
