package unnamed

/**
 * Comparator that compares [Comparable] objects in their natural order.
 *
 * @see Comparable.compareTo
 */
internal object NaturalOrderComparator : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = a.compareTo(b)
    override fun reversed(): Comparator<Comparable<Any>> = ReverseOrderComparator
}
