/*
 * Per-thread event loop holder in which getEventLoop creates and caches a loop through
 * EventLoopFactory, while setEventLoop and resetEventLoop replace or clear the current thread's
 * entry.
 */
package unnamed

/**
 * Holds one event loop per thread, created on first request.
 */
object EventLoopStore {
    @JvmField
    val eventLoop: ThreadLocal<EventLoop?> = ThreadLocal<EventLoop?>()

    fun getEventLoop(): EventLoop? {
        val threadLocal = eventLoop
        var loop = threadLocal.get()
        if (loop == null) {
            loop = EventLoopFactory.create()
            threadLocal.set(loop)
        }
        return loop
    }

    fun resetEventLoop() {
        // After clearing, the next getEventLoop call on this thread creates a new loop.
        eventLoop.set(null)
    }

    fun setEventLoop(loop: EventLoop?) {
        eventLoop.set(loop)
    }
}
