package app.suspend

import settings.GlobalSettings

// Awaits the backend call that takes a map, a config and the global settings.
suspend fun ServiceHost.mapInvokeContinuation(
    filter: Map<String, Any?>, config: ServiceConfig, globalSettings: GlobalSettings
): Any? = run {
// Suspends until the backend deferred completes; a failure is rethrown here.
backend.invokeMap(filter, config, globalSettings).await()
}
