/*
 * Checks coroutine, OkHttp and stdlib helpers through behaviour a test can observe: queue order,
 * channel capacity and overflow, undelivered elements, scopes, duration text, cookies, per-thread
 * event loops, cancellation handlers, StateFlow slots, list heads, semaphore segments, iterators,
 * comparators and flow sharing. Each test builds its own objects. The event-loop test clears the
 * store before it starts, since that store outlives a single test.
 */
package unnamed

import kotlinx.coroutines.*
import kotlinx.coroutines.channels.BufferOverflow.DROP_LATEST
import kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST
import kotlinx.coroutines.channels.Channel as KChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingCommand.START
import kotlinx.coroutines.internal.LockFreeLinkedListNode
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.*
import org.junit.Test
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask
import java.util.concurrent.ScheduledThreadPoolExecutor
import kotlin.concurrent.thread
import kotlin.coroutines.EmptyCoroutineContext

@OptIn(InternalCoroutinesApi::class)
class LibraryCopiesTest {
    @Test
    fun arrayQueueKeepsFifoOrderAcrossGrowth() {
        val queue = ArrayQueue<Int>()
        (0 until 10).forEach { queue.addLast(it) }
        repeat(5) { assertEquals(it, queue.removeFirstOrNull()) }
        (10 until 40).forEach { queue.addLast(it) } // wraps past the end, then grows
        // Drains until removeFirstOrNull gives null; an empty queue gives null rather than
        // throwing.
        assertEquals((5 until 40).toList(), generateSequence { queue.removeFirstOrNull() }.toList())
        assertTrue(queue.isEmpty())
    }

    /** How many of 100 sends a channel takes with no receiver, and what it then gives first. */
    private fun kind(channel: KChannel<Int>) = "${(1..100).count { channel.trySend(it).isSuccess }}:${channel.tryReceive().getOrNull()}"

    @Test
    fun channelFactoryGivesEachCapacityAndOverflowItsKind() {
        // Each string is the number of sends taken out of 100, then the first element received.
        // Channel() takes none. Capacity 0 with DROP_OLDEST, -1, -2 with DROP_OLDEST and 1 with
        // DROP_OLDEST take all 100 and keep only the last. Capacity 0 with DROP_LATEST,
        // Int.MAX_VALUE and 3 with DROP_LATEST take all 100 but give 1 first. Plain -2 takes 64
        // and plain 3 takes 3.
        assertEquals(
            listOf("0:null", "100:100", "100:1", "100:100", "100:1", "64:1", "100:100", "100:100", "3:1", "100:1"),
            listOf<KChannel<Int>>(
                Channel(), Channel(0, DROP_OLDEST), Channel(0, DROP_LATEST), Channel(-1), Channel(Int.MAX_VALUE),
                Channel(-2), Channel(-2, DROP_OLDEST), Channel(1, DROP_OLDEST), Channel(3), Channel(3, DROP_LATEST)
            ).map(::kind)
        )
        assertThrows(IllegalArgumentException::class.java) { Channel<Int>(-1, DROP_LATEST) }
        val dropped = mutableListOf<Int>()
        // Capacity -1 keeps only the newest element, so each of 1 to 99 is pushed out in turn and
        // handed to the handler, while 100 stays to be received.
        kind(Channel(-1, onUndeliveredElement = { dropped += it }))
        assertEquals((1..99).toList(), dropped)
    }

    @Test
    fun sendElementHandsOnlyAnUndeliveredElementToItsHandler() = runBlocking<Unit> {
        val undelivered = mutableListOf<String>()
        lateinit var cont: CancellableContinuation<Unit>
        // UNDISPATCHED runs the coroutine up to its suspension at once, so cont is set by the time
        // sender returns.
        fun sender() = launch(start = CoroutineStart.UNDISPATCHED) { suspendCancellableCoroutine<Unit> { cont = it } }
        sender()
        // A live continuation takes the element: tryResume succeeds and the handler is not called.
        assertTrue(SendElementWithHandler("taken", cont) { undelivered += it }.tryResume())
        // The new sender is cancelled before any resume, so its continuation can no longer take an
        // element.
        sender().cancel()
        // The failed resume hands "dropped" to the handler; "taken" never reaches it.
        assertFalse(SendElementWithHandler("dropped", cont) { undelivered += it }.tryResume())
        assertEquals(listOf("dropped"), undelivered)
    }

    @Test
    fun scopesCarryAJobAndReturnTheBlocksResult() = runBlocking<Unit> {
        // A context without a Job still yields a scope that has one, and a Job that is passed in
        // is kept as it is.
        assertNotNull(createScope(EmptyCoroutineContext).coroutineContext[Job])
        val job = Job()
        assertSame(job, createScope(job).coroutineContext[Job])
        assertEquals(42, coroutineScope { 42 })
        var child = 0
        // The block reaches 7 while its child is still in delay, yet the value is returned only
        // after the child ends.
        assertEquals(7, coroutineScope { launch { delay(10); child = 1 }; 7 })
        assertEquals(1, child) // the scope waited for its child
    }

    @Test
    fun okhttpPiecesFormatDurationsAndKeepNoCookies() {
        // Values are nanoseconds: 1_499 shows as 1 µs and 1_500 as 2 µs; 999_500 already shows as
        // 1 ms and 999_500_000 as 1 s, with negatives treated alike. The number is right-aligned
        // in three columns.
        assertEquals(
            listOf("  0 µs", "  1 µs", "  2 µs", "  1 ms", "999 ms", "  1 s ", " -1 ms"),
            listOf(0L, 1_499, 1_500, 999_500, 999_499_999, 999_500_000, -999_500).map(DebugLog::formatDuration)
        )

        val url = "http://127.0.0.1/".toHttpUrl()
        // NoCookies keeps nothing: a cookie saved for a URL is not returned for that same URL.
        CookieJar.NoCookies.saveFromResponse(url, listOf(Cookie.parse(url, "a=1")!!))
        assertTrue(CookieJar.NoCookies.loadForRequest(url).isEmpty())
    }

    @Test
    fun eventLoopStoreKeepsOneLoopPerThreadAndResets() {
        // Clears any loop left on this thread by an earlier test.
        EventLoopStore.resetEventLoop()
        val loop = EventLoopStore.getEventLoop()
        assertSame(loop, EventLoopStore.getEventLoop())
        // The loop is bound to the thread that asked for it.
        assertSame(Thread.currentThread(), loop!!.thread)
        var other: EventLoop? = null
        // Another thread gets a loop of its own; join makes its write to other visible here.
        thread { other = EventLoopStore.getEventLoop() }.join()
        assertNotSame(loop, other)
        EventLoopStore.resetEventLoop()
        // After a reset, the store makes a new loop for the same thread.
        assertNotSame(loop, EventLoopStore.getEventLoop())
    }

    @Test
    fun removeOnCancelAndCancelHandlers() {
        val pool = ScheduledThreadPoolExecutor(1)
        // true means the ScheduledThreadPoolExecutor took the policy; a plain Executor yields
        // false.
        assertTrue(ExecutorRemoveOnCancel.setRemoveOnCancel(pool))
        assertTrue(pool.removeOnCancelPolicy)
        pool.shutdown()
        assertFalse(ExecutorRemoveOnCancel.setRemoveOnCancel(Executor { it.run() }))

        val kept = FutureTask {}
        // Normal completion leaves the future alone; only cancellation cancels it.
        Job().apply { invokeOnCompletion(CancelFutureOnCancel(kept)) }.complete()
        assertFalse(kept.isCancelled)
        val cancelled = FutureTask {}
        Job().apply { invokeOnCompletion(CancelFutureOnCancel(cancelled)) }.cancel()
        assertTrue(cancelled.isCancelled)
        val causes = mutableListOf<Throwable?>()
        val cause = CancellationException()
        // CancelHandler passes the cause straight to its block.
        CancelHandler { causes += it }.invoke(cause)
        assertEquals(listOf(cause), causes)
    }

    @Test
    fun stateFlowSlotReleaseAwaitAndTakeIfPending() = runBlocking<Unit> {
        val slot = StateFlowSlot()
        val flow = MutableStateFlow(0)
        slot.release() // a free slot ignores it
        // A free slot takes the flow once; while it is taken, a second allocateLocked fails.
        assertTrue(slot.allocateLocked(flow))
        assertFalse(slot.allocateLocked(flow))
        // No release has happened since allocation, so nothing is pending.
        assertFalse(slot.takeIfPending())
        slot.release()
        // release marks the slot pending; takeIfPending consumes that, so a second call gives
        // false.
        assertTrue(slot.takeIfPending())
        assertFalse(slot.takeIfPending())
        slot.release()
        slot.await() // already pending: returns at once
        assertTrue(slot.takeIfPending())
        // With nothing pending, await suspends; the waiter stays active until release wakes it.
        val waiter = launch(start = CoroutineStart.UNDISPATCHED) { slot.await() }
        assertTrue(waiter.isActive)
        slot.release()
        waiter.join()
        // freeLocked gives back nothing here (size 0) and frees the slot, so it can be allocated
        // again.
        assertEquals(0, slot.freeLocked(flow).size)
        assertTrue(slot.allocateLocked(flow))
    }

    @Test
    fun listHeadsAndSegments() {
        val head = ActiveListHead()
        // An empty head counts as a head, and removing the head itself throws.
        assertTrue(head.isHead())
        assertThrows(IllegalStateException::class.java) { head.remove() }
        val first = CancelFutureOnCancel(FutureTask {})
        val second = CancelFutureOnCancel(FutureTask {})
        head.addLast(first)
        head.addLast(LockFreeLinkedListNode())
        head.addLast(second)
        assertFalse(head.isHead())
        // formatList names the list and prints only the CancelFutureOnCancel nodes, in order; the
        // plain node between them is left out.
        assertEquals("List{Active}[$first, $second]", head.formatList("Active"))

        // Once all SEGMENT_SIZE slots are taken, slot 0 holds TAKEN and the segment counts as
        // removed.
        val segment = SemaphoreSegment(3, null, 0)
        repeat(SEGMENT_SIZE) { segment.setSlotTaken(it) }
        assertSame(TAKEN, segment.slots[0])
        assertTrue(segment.removed)
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun stdlibCopiesIterateAndCompare() {
        val chars = CharArrayIterator(charArrayOf('a', 'b'))
        assertEquals("ab", chars.asSequence().joinToString(""))
        // Past the end, nextChar throws and hasNext stays false.
        assertThrows(NoSuchElementException::class.java) { chars.nextChar() }
        assertFalse(chars.hasNext())
        val longs = ULongArray.iterator(longArrayOf(1, -1))
        // -1 read as unsigned is ULong.MAX_VALUE.
        assertEquals(listOf(1uL, ULong.MAX_VALUE), longs.asSequence().toList())
        assertThrows(NoSuchElementException::class.java) { longs.next() }

        val words = listOf("b", "c", "a") as List<Comparable<Any>>
        // NaturalOrderComparator sorts by compareTo, and reversed gives the opposite order.
        assertEquals(listOf("a", "b", "c"), words.sortedWith(NaturalOrderComparator))
        assertEquals(listOf("c", "b", "a"), words.sortedWith(NaturalOrderComparator.reversed()))
    }

    @Test
    fun flowPiecesCheckOwnershipAndShare() = runBlocking<Unit> {
        val mine = FlowCollector<Int> {}
        // checkOwnership swallows an abort raised for the same collector and rethrows one raised
        // for any other.
        AbortFlowException(mine).checkOwnership(mine) // its own abort is swallowed
        val foreign = AbortFlowException(FlowCollector<Int> {})
        assertSame(foreign, assertThrows(AbortFlowException::class.java) { foreign.checkOwnership(mine) })

        val count = MutableStateFlow(0)
        val eager = mutableListOf<Any>()
        // eagerly emits START once, without waiting for subscribers, and this collect returns.
        SharingStrategy.eagerly.share(count).collect(FlowCollector { eager += it })
        assertEquals(listOf(START), eager)
        val lazy = mutableListOf<Any>()
        // With count at 0, lazily emits nothing; once count turns 1 and the collector runs again,
        // it emits START.
        val job = launch(start = CoroutineStart.UNDISPATCHED) { SharingStrategy.lazily.share(count).collect(FlowCollector { lazy += it }) }
        assertTrue(lazy.isEmpty())
        count.value = 1
        yield()
        assertEquals(listOf(START), lazy)
        job.cancel()
    }
}
