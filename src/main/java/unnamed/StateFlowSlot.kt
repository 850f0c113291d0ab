package unnamed

import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * _state is null when free, NONE when allocated and idle, PENDING after a release, or the
 * continuation of a suspended await.
 */
class StateFlowSlot : AbstractSlot<StateFlowImpl<*>>() {
    companion object {
        @JvmField
        val STATE_UPDATER: AtomicReferenceFieldUpdater<StateFlowSlot, Any> = AtomicReferenceFieldUpdater.newUpdater(StateFlowSlot::class.java, Any::class.java, "_state")
    }

    @JvmField
    @Volatile
    var _state: Any? = null

    override fun allocateLocked(flow: StateFlowImpl<*>): Boolean {
        // A non-null state means the slot is already taken, so allocation fails.
        if (this._state != null) return false
        this._state = NONE
        return true
    }

    /**
     * Suspends until [release] marks this slot as pending; resumes at once if it already is.
     */
    suspend fun await() {
        suspendCancellableCoroutine<Unit> {
            assert { this._state !is CancellableContinuationImpl<*> } // can be waited in one thread only
            if (!STATE_UPDATER.compareAndSet(this, NONE, it)) {
                // CAS failed -- the only possible reason is that it is already in pending state now
                assert { this._state === PENDING }
                it.resume(Unit) // resume immediately
            }
        }
    }

    override fun freeLocked(flow: StateFlowImpl<*>): Array<Continuation<Unit>?> {
        _state = null
        return EMPTY_RESUMES // nothing to resume
    }

    /**
     * Resumes suspended slot if it was waiting on pending semaphore or marks it pending to bypass suspension.
     */
    fun release(): Unit {
        // loop until either successfully change from NONE/RESUME -> PENDING, or from WAITING -> NONE
        while (true) { // lock-free loop on _state
            // A null state means the slot was freed, so there is nothing to mark or resume.
            when (val state = this._state ?: return) {
                PENDING -> return // return when in pending state
                NONE -> if (STATE_UPDATER.compareAndSet(this, state, PENDING)) return // try move to pending when not waiting
                else -> if (STATE_UPDATER.compareAndSet(this, state, NONE)) { // try move to NONE (resume)
                    @Suppress("UNCHECKED_CAST")
                    state as CancellableContinuationImpl<Unit>
                    state.resume(Unit) // resume the waiting thread
                    return
                }
            }
        }
    }

    /**
     * Resets the slot to NONE and reports whether it was pending.
     */
    fun takeIfPending(): Boolean {
        // Swapping in NONE consumes the pending mark, so the next await suspends.
        return STATE_UPDATER.getAndSet(this, NONE)!!.also { assert { it !is CancellableContinuationImpl<*> } } === PENDING
    }
}
