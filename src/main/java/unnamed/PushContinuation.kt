package unnamed

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import org.json.JSONArray
import org.json.JSONObject

/**
 * Once the previous step has succeeded, writes [list] with the sync time [date] as the Drive file
 * [name]; a failed step ends the chain with its error.
 */
class PushContinuation(
    private val helper: DriveServiceHelper,
    private val name: String,
    private val list: Collection<String>,
    private val date: String
) : Continuation<Void, Task<Void>> {

    override fun then(task: Task<Void>): Task<Void> {
        if (!task.isSuccessful) return task
        val content = JSONObject().put("date", date).put("items", JSONArray(list))
        return helper.writeFile(name, content.toString())
    }
}
