package app.suspend

// Awaits the backend call that takes no arguments.
suspend fun ServiceHost.noArgInvokeContinuation(): Any? = run {
 // Suspends for the deferred's value; a failed deferred throws here.
 backend.invokeNoArg().await()
}
