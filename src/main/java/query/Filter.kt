/*
 * Query arguments for invokeList: an empty Filter and a two-way sort order.
 */
package query

class Filter

enum class SortOrder { ASCENDING, DESCENDING }
