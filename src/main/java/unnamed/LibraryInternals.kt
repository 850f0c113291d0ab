package unnamed

import okhttp3.internal.concurrent.Task
import okhttp3.internal.concurrent.TaskQueue
import okhttp3.internal.concurrent.TaskRunner
import java.util.logging.Logger
import kotlin.reflect.KCallable
import kotlin.reflect.KMutableProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

// The names that the unnamed copies of stdlib, kotlin-reflect and okhttp pieces give to public library types, and
// the few private parts they call.

typealias CharIteratorBase = CharIterator

/** The stdlib's private ReverseOrderComparator, as its public reverseOrder() hands it out. */
internal val ReverseOrderComparator: Comparator<Comparable<Any>> = reverseOrder()

typealias Accessor<T, V> = KProperty1<T, V>
typealias Writable<V> = KMutableProperty.Setter<V>
typealias TripleFunction<A, B, R> = (A, B) -> R

/** KProperty<V> without its getter, which PropertyDelegate declares itself. */
interface PropertyBase<out V> : KCallable<V> {
    interface Getter<out V> : KProperty.Getter<V>
}

typealias WorkTask = Task
typealias WorkQueue = TaskQueue

/** TaskQueue's internal name, which its toString() returns. */
val TaskQueue.name: String get() = toString()

object DebugLogger {
    fun instance(): Logger = TaskRunner.logger
}

/** The marker interfaces EmptyHandle and EmptyHandleImpl implement. */
interface Collector
interface Source
