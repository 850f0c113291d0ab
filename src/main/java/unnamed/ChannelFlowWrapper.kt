/*
 * Wraps a SharedFlow so that collection and the replay cache pass straight through to the upstream
 * flow. It also implements FusibleFlow, so that operators such as buffer or flowOn fuse with the
 * wrapper instead of adding another stage. The job is held alongside as a public property.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.internal.FusibleFlow

class ChannelFlowWrapper<T>(val upstream: SharedFlow<T>, val job: Job?) : SharedFlow<T>, Flow<T>,
    FusibleFlow<T> {
    override suspend fun collect(collector: FlowCollector<T>) = upstream.collect(collector)

    override val replayCache: List<T> get() = upstream.replayCache

    override fun fuse(
        context: CoroutineContext,
        capacity: Int,
        onBufferOverflow: BufferOverflow
    ): Flow<T> {
        // Fusion is handed to FlowUtil with this wrapper as the source, so the fused flow's
        // buffering and context depend on that helper.
        return FlowUtil.fuse(this, context, capacity, onBufferOverflow)
    }
}
