@file:OptIn(InternalCoroutinesApi::class, DelicateCoroutinesApi::class)

package unnamed

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DEBUG_PROPERTY_NAME
import kotlinx.coroutines.DEBUG_PROPERTY_VALUE_OFF
import kotlinx.coroutines.DEBUG_PROPERTY_VALUE_ON
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.handleCoroutineException
import kotlinx.coroutines.internal.LockFreeLinkedListNode
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

// The internal or private kotlinx-coroutines parts that the unnamed copies name, each with only what those copies
// use; where kotlinx's public API does the work, they hand on to it.

/** kotlinx's internal Symbol: a named marker value. */
class Symbol(@JvmField val symbol: String) {
    override fun toString() = "<$symbol>"
}

/** kotlinx's DEBUG: the system property kotlinx.coroutines.debug, following the JVM's -ea when unset or "auto". */
internal val DEBUG: Boolean = when (System.getProperty(DEBUG_PROPERTY_NAME)) {
    DEBUG_PROPERTY_VALUE_ON, "" -> true
    DEBUG_PROPERTY_VALUE_OFF -> false
    else -> Symbol::class.java.desiredAssertionStatus()
}

private val ASSERTIONS_ENABLED = Symbol::class.java.desiredAssertionStatus()

/** kotlinx's assert: checks [value] only when the JVM runs with assertions. */
internal fun assert(value: () -> Boolean) {
    if (ASSERTIONS_ENABLED && !value()) throw AssertionError()
}

/** kotlinx's hexAddress and classSimpleName. */
internal fun identityHash(any: Any): String = Integer.toHexString(System.identityHashCode(any))
internal fun className(any: Any): String = any::class.java.simpleName

/** kotlinx's CancelHandlerBase: a list node run with the cancellation cause; [invoke] calls [onCancel]. */
abstract class CancelHandlerBase : LockFreeLinkedListNode(), (Throwable?) -> Unit {
    open fun onCancel(cause: Throwable?) {}
    override fun invoke(cause: Throwable?) = onCancel(cause)
}

/** kotlinx's scheduling TaskContext: told when a task has finished. */
interface TaskQueue {
    fun finishTask()
}

/** kotlinx's scheduling Task: a runnable with the time it was scheduled and its queue. */
abstract class ScheduledTask(@JvmField var schedule: Long, @JvmField var queue: TaskQueue) : Runnable

/** kotlinx's EventLoop as EventLoopStore keeps it: the loop of one thread. */
class EventLoop(@JvmField val thread: Thread)

/** kotlinx's createEventLoop(): a loop for the calling thread. */
object EventLoopFactory {
    fun create() = EventLoop(Thread.currentThread())
}

/** kotlinx's DefaultDelay: runs [block] after [timeMillis] where kotlinx's delay resumes; disposing cancels it. */
internal object DefaultDelay {
    fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext): DisposableHandle {
        val job = GlobalScope.launch(Dispatchers.Unconfined) { delay(timeMillis); block.run() }
        return object : DisposableHandle {
            override fun dispose() = job.cancel()
        }
    }
}

/** kotlinx's ContextScope: a scope over the given context. */
class ContextScope(override val coroutineContext: CoroutineContext) : CoroutineScope

/**
 * kotlinx's ScopeCoroutine as coroutineScope starts it: kotlinx's public coroutineScope gives the block its scope
 * and waits for its children; the result comes back at once, or [uCont] is resumed with it after a suspension.
 */
class ScopeCoroutine<T>(@JvmField val context: CoroutineContext, private val uCont: Continuation<T>) {
    fun startUndispatchedOrReturn(receiver: ScopeCoroutine<T>, block: suspend CoroutineScope.() -> T): Any? =
        suspend { kotlinx.coroutines.coroutineScope(block) }.startCoroutineUninterceptedOrReturn(uCont)
}

/** Channel.Factory's internal CHANNEL_DEFAULT_CAPACITY: the system property kotlinx.coroutines.channels.defaultBuffer, else 64. */
val Channel.Factory.CHANNEL_DEFAULT_CAPACITY: Int
    get() = Integer.getInteger(Channel.DEFAULT_BUFFER_PROPERTY_NAME, 64)

// kotlinx's internal channel kinds, each made by kotlinx's public Channel(capacity, onBufferOverflow, onUndeliveredElement).
internal fun <E> RendezvousChannel(onUndeliveredElement: ((E) -> Unit)?): Channel<E> =
    Channel(Channel.RENDEZVOUS, BufferOverflow.SUSPEND, onUndeliveredElement)

internal fun <E> ArrayChannel(capacity: Int, onBufferOverflow: BufferOverflow, onUndeliveredElement: ((E) -> Unit)?): Channel<E> =
    Channel(capacity, onBufferOverflow, onUndeliveredElement)

internal fun <E> ConflatedChannel(onUndeliveredElement: ((E) -> Unit)?): Channel<E> =
    Channel(Channel.CONFLATED, BufferOverflow.SUSPEND, onUndeliveredElement)

internal fun <E> UnlimitedChannel(onUndeliveredElement: ((E) -> Unit)?): Channel<E> =
    Channel(Channel.UNLIMITED, BufferOverflow.SUSPEND, onUndeliveredElement)

/** kotlinx's SendElement: a waiting sender's element and continuation; [tryResume] resumes the sender once. */
internal open class SendElement<E>(@JvmField val pollResult: E, @JvmField val cont: CancellableContinuation<Unit>) {
    open fun tryResume(): Boolean {
        val token = cont.tryResume(Unit) ?: return false
        cont.completeResume(token)
        return true
    }

    open fun callUndeliveredHandler() {}
}

/** kotlinx's callUndeliveredElement: a failing handler goes to the context's exception handler. */
internal fun <E> ((E) -> Unit).callUndeliveredElement(element: E, context: CoroutineContext) {
    try {
        invoke(element)
    } catch (e: Throwable) {
        handleCoroutineException(context, e)
    }
}

/** The private SEGMENT_SIZE and TAKEN of kotlinx's Semaphore. */
internal val SEGMENT_SIZE: Int = Integer.getInteger("kotlinx.coroutines.semaphore.segmentSize", 16)
internal val TAKEN = Symbol("TAKEN")

/** kotlinx's Segment: a numbered node of [segmentSize] slots that counts its cleaned slots. */
abstract class Segment<S : Segment<S>>(@JvmField val id: Long, @JvmField val prev: S?, pointers: Int) {
    abstract val segmentSize: Int
    private val cleanedAndPointers = AtomicInteger(pointers shl 16)

    /** Every slot cleaned and no pointer left. */
    val removed: Boolean get() = cleanedAndPointers.get() == segmentSize

    fun onSlotCleaned() {
        cleanedAndPointers.incrementAndGet()
    }
}

/** The private NONE and PENDING states of kotlinx's StateFlowSlot. */
internal val NONE = Symbol("NONE")
internal val PENDING = Symbol("PENDING")

@JvmField
internal val EMPTY_RESUMES = arrayOfNulls<Continuation<Unit>?>(0)

typealias StateFlowImpl<T> = MutableStateFlow<T>
typealias CancellableContinuationImpl<T> = CancellableContinuation<T>

/** kotlinx's AbstractSharedFlowSlot: a slot a flow allocates and frees under its lock. */
abstract class AbstractSlot<F> {
    abstract fun allocateLocked(flow: F): Boolean
    abstract fun freeLocked(flow: F): Array<Continuation<Unit>?>
}

/** kotlinx's AbortFlowException: stops a collection, naming the collector that stopped it. */
class AbortFlowException(@JvmField val owner: FlowCollector<*>) :
    CancellationException("Flow was aborted, no more elements needed")

typealias FlowCollector<T> = kotlinx.coroutines.flow.FlowCollector<T>

/** kotlinx's fuseSharedFlow: a shared flow ignores the context and needs no rendezvous; other buffers follow it. */
object FlowUtil {
    private const val OPTIONAL_CHANNEL = -3

    fun <T> fuse(shared: SharedFlow<T>, context: CoroutineContext, capacity: Int, onBufferOverflow: BufferOverflow): kotlinx.coroutines.flow.Flow<T> {
        if ((capacity == Channel.RENDEZVOUS || capacity == OPTIONAL_CHANNEL) && onBufferOverflow == BufferOverflow.SUSPEND) return shared
        return flow { emitAll(shared) }
            .buffer(if (capacity == OPTIONAL_CHANNEL) Channel.BUFFERED else capacity, onBufferOverflow).flowOn(context)
    }
}

/** kotlinx's private StartedEagerly and StartedLazily: the commands of the public SharingStarted.Eagerly and Lazily. */
class StartedEagerly : SharingStrategy {
    override fun share(shared: StateFlow<Int>) = commands(SharingStarted.Eagerly, shared)
}

class StartedLazily : SharingStrategy {
    override fun share(shared: StateFlow<Int>) = commands(SharingStarted.Lazily, shared)
}

private fun commands(started: SharingStarted, shared: StateFlow<Int>): Flow<SharingCommand> = object : Flow<SharingCommand> {
    override suspend fun collect(collector: FlowCollector<SharingCommand>) = started.command(shared).collect(collector)
}
