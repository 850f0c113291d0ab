/*
 * A flow whose collect returns at once without emitting values.
 */
package unnamed

class FlowSource : Flow<Any?> {

    override suspend fun collect(collector: FlowCollector<Any?>) {
    }
}
