package unnamed

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.channels.BufferOverflow

/**
 * Collects straight from upstream. Fusing with a new context, capacity or overflow policy goes
 * through FlowUtil.fuse.
 */
class ChannelFlowWrapper<T>(val upstream: SharedFlow<T>, val job: Job?) : SharedFlow<T>, Flow<T>,
    FusibleFlow<T> {
    override suspend fun collect(collector: FlowCollector<T>) = upstream.collect(collector)

    override fun fuse(
        context: CoroutineContext,
        capacity: Int,
        onBufferOverflow: BufferOverflow
    ): Flow<T> {
        return FlowUtil.fuse(this, context, capacity, onBufferOverflow)
    }
}
