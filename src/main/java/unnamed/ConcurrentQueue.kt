/*
 * Queue contract over lock-free list nodes: read the first entry, append, or try an append under
 * an atomic operation that reports a Symbol.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import kotlinx.coroutines.internal.AtomicOp
import kotlinx.coroutines.internal.LockFreeLinkedListNode

public interface ConcurrentQueue<E> {
    public val first: Any
    public fun addLast(element:E)

    public fun tryAddNext(element:E,node:AtomicOp<LockFreeLinkedListNode>): Symbol
}
