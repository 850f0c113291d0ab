package unnamed

import android.content.Context
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.api.services.drive.model.FileList
import org.json.JSONObject

/** Reads each list file that the query found and adds its items to the local list of that name. */
class PullContinuation(
    private val context: Context,
    private val helper: DriveServiceHelper
) : Continuation<FileList, Task<Void>> {

    override fun then(task: Task<FileList>): Task<Void> {
        val files = task.result.files.orEmpty()
        val reads = files.map { helper.readFile(it.id) }
        return Tasks.whenAllSuccess<String>(reads).onSuccessTask { contents ->
            val prefs = SyncPrefs.get(context)
            files.zip(contents!!).forEach { (file, content) ->
                val items = JSONObject(content).getJSONArray("items")
                prefs.add(file.name, (0 until items.length()).map { items.getString(it) })
            }
            Tasks.forResult<Void>(null)
        }
    }
}
