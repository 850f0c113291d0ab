/*
 * A sentinel list node that can never be removed; the list is empty when next points back to the
 * head itself.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import kotlinx.coroutines.internal.LockFreeLinkedListNode

open class ListHead : LockFreeLinkedListNode() {
    override val isRemoved: Boolean get() = false

    override fun remove(): Boolean = failRemoveHead()

    fun failRemoveHead(): Nothing = error("head cannot be removed")

    fun isHead(): Boolean = next === this
}
