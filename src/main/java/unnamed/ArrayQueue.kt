/*
 * A growable circular FIFO queue: head is the next slot to read, tail the next slot to write, and
 * the array size stays a power of two (16, then doubled).
 */
package unnamed

open class ArrayQueue<T : Any> {
    @JvmField
    var elements: Array<T?> = arrayOfNulls<Any>(16) as Array<T?>

    @JvmField
    var head = 0

    @JvmField
    var tail = 0

    fun addLast(element: T) {
        elements[tail] = element
        // Masking with size - 1 wraps the index because the size is a power of two: with 16 slots,
        // tail 15 becomes 16 and 15 = 0.
        tail = tail + 1 and elements.size - 1
        // Equal indices right after a write mean full, not empty, so the array grows before the
        // next add could overwrite head.
        if (tail == head) grow()
    }

    fun grow() {
        val elements = this.elements
        val n = elements.size
        val newElements = arrayOfNulls<Any>(n shl 1) as Array<T?>
        // Unrolls the ring: slots head..n-1 go first and slots 0..head-1 follow, so order is kept
        // and head restarts at 0.
        elements.copyInto(newElements, 0, head, n)
        elements.copyInto(newElements, n - head, 0, head)
        this.elements = newElements
        head = 0
        tail = n
    }

    fun isEmpty() = head == tail


    fun removeFirstOrNull(): T? {
        if (isEmpty()) return null
        val element = elements[head]
        elements[head] = null
        head = head + 1 and elements.size - 1
        return element
    }
}
