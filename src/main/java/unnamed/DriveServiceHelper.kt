package unnamed

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.api.client.http.ByteArrayContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveRequest
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.FileList
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Lists, reads and writes the files of one Drive space ([folder], e.g. "appDataFolder") off the main thread. */
class DriveServiceHelper(private val drive: Drive, private val folder: String) {

    private val executor: Executor = Executors.newSingleThreadExecutor()

    /** The files of the folder. */
    fun queryAppDataFiles(): Task<FileList> = Tasks.call(executor, Callable { listFiles() })

    /** The text of the file [fileId]. */
    fun readFile(fileId: String): Task<String> = Tasks.call(executor, Callable {
        drive.files().get(fileId).executeMediaAsInputStream().use { it.readBytes().toString(Charsets.UTF_8) }
    })

    /** Writes [content] as the file [name] of the folder: updates the file of that name, else creates it. */
    fun writeFile(name: String, content: String): Task<Void> = Tasks.call(executor, Callable<Void> {
        val media = ByteArrayContent.fromString("application/json", content)
        val existing = listFiles().files.orEmpty().firstOrNull { it.name == name }
        val request: DriveRequest<File> = if (existing == null) {
            drive.files().create(File().setName(name).setParents(listOf(folder)), media)
        } else {
            drive.files().update(existing.id, File().setName(name), media)
        }
        // One multipart request, sent as it is.
        request.mediaHttpUploader.setDirectUploadEnabled(true)
        request.setDisableGZipContent(true).execute()
        null
    })

    private fun listFiles(): FileList =
        drive.files().list().setSpaces(folder).setFields("files(id, name)").execute()
}
