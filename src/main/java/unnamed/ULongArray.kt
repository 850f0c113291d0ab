package unnamed

abstract class ULongArray : Collection<ULong> {
    
    public companion object {
        
        @JvmStatic
        public fun iterator(array: LongArray): Iterator<ULong> = ULongArrayIterator(array)
    }

    public class ULongArrayIterator(private val array: LongArray) : Iterator<ULong> {
        
        private var index = 0
        
        override fun hasNext() = index < array.size
        
        override fun next() = if (index >= array.size) throw NoSuchElementException(index.toString()) else array[index++].toULong()
    }
}
