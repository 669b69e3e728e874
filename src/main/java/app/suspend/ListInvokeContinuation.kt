package app.suspend

import query.Filter
import query.SortOrder

// Awaits the backend call that takes three lists, a filter, a sort order and a limit.
suspend fun ServiceHost.listInvokeContinuation(
 platforms: List<String>?,
 attributes: List<String>?,
 installedVersionsKeys: List<String>?,
 filter: Filter,
 sortBy: SortOrder,
 limitInt32: Long,
): Any? = run {
// The nullable lists and limitInt32 are passed through unchanged; no check happens here.
backend.invokeList(platforms, attributes, installedVersionsKeys, filter, sortBy, limitInt32).await()
}
