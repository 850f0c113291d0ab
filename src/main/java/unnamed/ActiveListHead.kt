/*
 * Provides a list head that always reports itself active and acts as its own job owner; in debug
 * mode its string form walks the ring from next back to itself and prints only cancel-handler
 * nodes.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import kotlinx.coroutines.internal.LockFreeLinkedListNode

class ActiveListHead : ListHead(), ActiveJobOwner {

    fun formatList(state: String): String {
        val sb = StringBuilder()
        sb.append("List{")
        sb.append(state)
        sb.append("}[")
        var acc = next as LockFreeLinkedListNode
        var first = true
        while (acc != this) {
            if (acc is CancelHandlerBase) {
                // The first flag keeps a separator off the first handler, so two handlers print as
                // List{Active}[a, b].
                if (first) first = false else sb.append(", ")
                sb.append(acc)
            }
            acc = acc.nextNode
        }
        sb.append("]")
        return sb.toString()
    }

    override fun toString(): String = if (DEBUG) formatList("Active") else super.toString()

    override val job: ActiveListHead get() = this

    override val isActive: Boolean get() = true
}
