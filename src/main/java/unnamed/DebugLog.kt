/*
 * Writes OkHttp task-runner debug lines at FINE level, with the queue name, the message padded to
 * 22 characters and the task name. It also formats nanosecond durations as short rounded strings.
 */
package unnamed

import okhttp3.internal.concurrent.Task
import okhttp3.internal.concurrent.TaskQueue
import okhttp3.internal.concurrent.TaskRunner

internal object DebugLog {
    fun log(task: Task, queue: TaskQueue, message: String) {
        logMessage(task, queue, message)
    }

    /** Rounds a duration in nanoseconds to s, ms or µs and pads it to six characters. */
    fun formatDuration(ns: Long): String {
        // Values round half away from zero. For example, 999_600 ns goes to the ms branch as
        // (999_600 + 500_000) / 1_000_000 = 1 ms, and -1_500 ns gives (-1_500 - 500) / 1_000 = -2
        // µs.
        val s = if (ns <= -999_500_000) {
            "${(ns - 500_000_000) / 1_000_000_000} s "
        } else if (ns <= -999_500) {
            "${(ns - 500_000) / 1_000_000} ms"
        } else if (ns <= 0) {
            "${(ns - 500) / 1_000} \u00B5s"
        } else if (ns < 999_500) {
            "${(ns + 500) / 1_000} \u00B5s"
        } else if (ns < 999_500_000) {
            "${(ns + 500_000) / 1_000_000} ms"
        } else { // else -> seconds
            "${(ns + 500_000_000) / 1_000_000_000} s "
        }
        return String.format("%6s", s)
    }

    fun logMessage(task: Task, queue: TaskQueue, message: String) {
        TaskRunner.logger.fine("${queue.name} ${String.format("%-22s", message)}: ${task.name}")
    }
}
