package unnamed

/**
 * An [CharIterator] that iterates over the [Char] elements of an array.
 */
class CharArrayIterator(private val array: CharArray) : CharIterator() {

    private var index = 0

    public override fun hasNext() = index < array.size

    public override fun nextChar() = try { array[index++] } catch (e: ArrayIndexOutOfBoundsException) { index--; throw NoSuchElementException(e.message) }
}
