package unnamed

public interface PropertyDelegate<D, E, V> : PropertyBase<V>, TripleFunction<D, E, V> {

    public interface Getter<D, E, V> : PropertyBase.Getter<V>, TripleFunction<D, E, V>

    public val getter: Getter<D, E, V>

    public fun getDelegate(thisRef: D, property: E): Any

}
