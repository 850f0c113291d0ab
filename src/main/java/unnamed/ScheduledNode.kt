/*
 * Gives scheduled nodes an optional AtomicOp task and orders them by that task's operation
 * sequence number. Subclasses provide the task and the invoke behaviour.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import kotlinx.coroutines.internal.AtomicOp

internal abstract class ScheduledNode {

    abstract val task: AtomicOp<*>?

    abstract operator fun invoke(value: Any?): Any?

    // Compares the sequence numbers of both tasks; false when either has none
    fun isEarlierThan(other: ScheduledNode): Boolean {
        val task = task
        if (task == null) {
            return false
        }
        val otherTask = other.task
        if (otherTask == null) {
            return false
        }
        return task.opSequence < otherTask.opSequence

    }


    /**
     * Class name plus identity hash, so two nodes of the same class can be told apart.
     */
    override fun toString(): String {
        return className(this) + "@" + identityHash(this)
    }
}
