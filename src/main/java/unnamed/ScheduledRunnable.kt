/*
 * Runs a wrapped Runnable as a scheduled task and reports completion to its queue afterwards.
 */
package unnamed

internal class ScheduledRunnable(@JvmField val runnable: Runnable, scheduleTime: Long, queue: TaskQueue) :
    ScheduledTask(scheduleTime, queue) {

    override fun run() {
        try {
            runnable.run()
        } finally {
            // Runs in finally so the queue hears of completion even when the runnable throws.
            queue.finishTask()
        }
    }

    override fun toString(): String {
        return "Task[${className(runnable)}@${identityHash(runnable)}, $schedule, $queue]"
    }
}
