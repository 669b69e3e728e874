/*
 * ServiceHost holds only the Backend it is given. Each Backend call starts work and returns a
 * Deferred<Any?>, and the caller awaits that Deferred for a value or a failure.
 */
package app.suspend

import kotlinx.coroutines.Deferred
import query.Filter
import query.SortOrder
import settings.GlobalSettings

/**
 * ServiceConfig is an empty class, passed only as an argument to invokeMap.
 */
class ServiceConfig

// The caller hands in the backend that the *InvokeContinuation helpers call.
class ServiceHost(val backend: Backend) {
    interface Backend {
        fun invokeInt(n: Int): Deferred<Any?>
        fun invokeList(
            platforms: List<String>?, attributes: List<String>?, installedVersionsKeys: List<String>?,
            filter: Filter, sortBy: SortOrder, limitInt32: Long,
        ): Deferred<Any?>
        fun invokeMap(filter: Map<String, Any?>, config: ServiceConfig, globalSettings: GlobalSettings): Deferred<Any?>
        fun invokeNoArg(): Deferred<Any?>
    }
}
