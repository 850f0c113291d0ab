package unnamed

import kotlin.reflect.KProperty

public interface PropertyDelegate<D, E, V> : KProperty<V>, (D, E) -> V {

    public interface Getter<D, E, V> : KProperty.Getter<V>, (D, E) -> V

    public override val getter: Getter<D, E, V>

    public fun getDelegate(thisRef: D, property: E): Any

}
