/*
 * Declares a stream whose single operation suspends while feeding a collector.
 */
package unnamed

public interface Flow<out T> {

    public suspend fun collect(collector: FlowCollector<T>)
}
