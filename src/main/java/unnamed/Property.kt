/*
 * Combines a one-receiver property with a mutable property whose setter can also be called as
 * (receiver, value).
 */
package unnamed

import kotlin.reflect.KMutableProperty
import kotlin.reflect.KProperty1

interface Property<T, V> : KProperty1<T, V>, KMutableProperty<V> {
    interface Setter<T, V> : KMutableProperty.Setter<V>, (T, V) -> Unit

    override val setter: Setter<T, V>
}
