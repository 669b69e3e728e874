/*
 * Tests the *InvokeContinuation helpers and awaitAndApplyContinuation against SampleBackend.
 * SampleBackend answers at once, either with a value derived from its arguments or with a given
 * failure. The shared calls list runs every helper on a fresh ServiceHost. The first test checks
 * the values and that the failure's message comes back out. The second test checks that a throwing
 * block leaves its target incomplete, and SuspendExample only prints each result.
 */
package app.suspend

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import query.Filter
import query.SortOrder
import settings.GlobalSettings

// Answers each call with a value made from its arguments, or fails.
class SampleBackend(private val failure: Throwable? = null) : ServiceHost.Backend {
    /**
     * Returns an already-completed Deferred: it fails when a failure was given, and otherwise
     * holds the value.
     */
    private fun answer(value: Any?) = CompletableDeferred<Any?>().apply { failure?.let(::completeExceptionally) ?: complete(value) }

    /**
     * For example, 7 gives 49, and awaitAndApplyContinuation's 6 gives 36.
     */
    override fun invokeInt(n: Int) = answer(n * n)
    override fun invokeList(
        platforms: List<String>?, attributes: List<String>?, installedVersionsKeys: List<String>?,
        filter: Filter, sortBy: SortOrder, limitInt32: Long,
    ) = answer(platforms)
    /**
     * mapOf("shop" to 1) answers setOf("shop").
     */
    override fun invokeMap(filter: Map<String, Any?>, config: ServiceConfig, globalSettings: GlobalSettings) = answer(filter.keys)
    override fun invokeNoArg() = answer("ready")
}

/**
 * Each entry is a suspend lambda with ServiceHost as its receiver, so one list runs every helper
 * against any host. The order matches the expected values in the first test.
 */
val calls = listOf<suspend ServiceHost.() -> Any?>(
    { intInvokeContinuation(7) },
    { listInvokeContinuation(listOf("android", "ios"), null, null, Filter(), SortOrder.ASCENDING, 1) },
    { mapInvokeContinuation(mapOf("shop" to 1), ServiceConfig(), GlobalSettings()) },
    { noArgInvokeContinuation() },
    { CompletableDeferred<Any?>().also { awaitAndApplyContinuation({ backend.invokeInt(6) }, it) }.await() },
)

class ContinuationTest {
    private val failure = IllegalStateException("backend down")

    @Test
    fun helpersReturnTheBackendValueOrRethrowItsFailure() = runBlocking {
        assertEquals(listOf(49, listOf("android", "ios"), setOf("shop"), "ready", 36), calls.map { ServiceHost(SampleBackend()).it() })
        // This compares messages rather than instances, so a failure that comes back as a copy of
        // the exception still passes.
        calls.forEach { assertEquals(failure.message, runCatching { ServiceHost(SampleBackend(failure)).it() }.exceptionOrNull()?.message) }
    }

    @Test
    fun awaitAndApplyContinuationLeavesTheTargetWhenBlockThrows() = runBlocking {
        val target = CompletableDeferred<Any?>()
        // runCatching swallows whatever the helper throws, so only the target's state is checked.
        runCatching { awaitAndApplyContinuation({ throw failure }, target) }
        assertFalse(target.isCompleted)
    }
}

class SuspendExample {
    @Test
    fun run() = runBlocking { calls.forEach { println(ServiceHost(SampleBackend()).it()) } }
}
