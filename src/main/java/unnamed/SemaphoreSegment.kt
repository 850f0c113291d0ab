/*
 * A segment of semaphore slots held in an atomic array of SEGMENT_SIZE entries; marking a slot
 * taken also reports it cleaned to the base segment.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReferenceArray


class SemaphoreSegment(
    id: Long,
    prev: SemaphoreSegment?,
    pointers: Int
) : Segment<SemaphoreSegment>(id, prev, pointers) {
    override val segmentSize: Int get() = SEGMENT_SIZE
    val slots = AtomicReferenceArray<Any>(SEGMENT_SIZE)

    fun setSlotTaken(index: Int) {
        slots.set(index, TAKEN)
        onSlotCleaned()
    }

    override fun toString(): String = "SemaphoreSegment[id=$id, hashCode=${hashCode()}]"
}
