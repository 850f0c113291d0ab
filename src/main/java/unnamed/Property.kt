package unnamed

/**
 * A property that can also be written through its setter.
 */
interface Property<T, V> : Accessor<T, V>, PropertyBase<V> {
    interface Setter<T, V> : Writable<V>, TripleFunction<T, V, Unit>

    val setter: Setter<T, V>
}
