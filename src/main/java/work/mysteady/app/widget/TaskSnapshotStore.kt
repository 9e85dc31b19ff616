/*
 * Keeps the widget's task snapshot in one JSON file and converts between JSON and the widget's
 * models. Callers use read, write, update and clear, which all take the same process-wide monitor.
 * update runs its transform on the current snapshot and writes the result under that one lock, so
 * another caller cannot slip in between the read and the write. serialize and parse are matching
 * formats for the cached snapshot, and parseTasks reads server task records. parsePatch,
 * parseOverdue, parseTransferReply and parseUndo turn an HTTP status code and body into reply
 * types, and failed reads come back as a null snapshot rather than an exception.
 */
package work.mysteady.app.widget

import android.content.Context
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Atomic JSON cache. Every read-modify-write goes through one monitor so concurrent updates cannot
 * overwrite each other.
 */
class TaskSnapshotStore(private val file: File) {
    /**
     * Uses the application context so the store holds no reference to an activity, and places the
     * file in the app's private files directory.
     */
    constructor(context: Context) : this(File(context.applicationContext.filesDir, FILE))

    fun read(): TaskSnapshot? = synchronized(LOCK) { readUnlocked() }

    fun write(snapshot: TaskSnapshot) = synchronized(LOCK) { writeUnlocked(snapshot) }

    /**
     * A null from transform leaves the file untouched and returns null, while a non-null result is
     * written and returned. transform runs while the lock is held, so every other store call waits
     * until it finishes.
     */
    fun update(transform: (TaskSnapshot?) -> TaskSnapshot?): TaskSnapshot? = synchronized(LOCK) {
        transform(readUnlocked())?.also(::writeUnlocked)
    }

    /**
     * Deleting under the lock keeps it from racing a write in progress, and read returns null
     * afterwards.
     */
    fun clear() {
        synchronized(LOCK) { file.delete() }
    }

    /**
     * A missing file, unreadable text and any parse exception all read as null, so a corrupt cache
     * behaves like an empty one.
     */
    private fun readUnlocked(): TaskSnapshot? = if (!file.exists()) null else try {
        parse(file.readText())
    } catch (_: Exception) {
        null
    }

    /**
     * Writes the whole JSON to a sibling temp file and then renames it over the target, so when
     * the rename succeeds the target is replaced in one step rather than rewritten in place. If
     * renameTo fails, the target is written directly and the temp file is removed.
     */
    private fun writeUnlocked(snapshot: TaskSnapshot) {
        val tmp = File(file.parentFile, "$FILE.tmp")
        tmp.writeText(serialize(snapshot))
        if (!tmp.renameTo(file)) {
            file.writeText(serialize(snapshot))
            tmp.delete()
        }
    }

    companion object {
        /**
         * Lives in the companion, so one monitor serialises every store instance in the process,
         * including instances that point at different files.
         */
        private val LOCK = Any()
        private const val FILE = "widget-tasks-snapshot.json"

        // Entries that are not objects or fail to parse are skipped.
        fun parseTasks(array: JSONArray): List<TaskItem> {
            val list = ArrayList<TaskItem>(array.length())
            for (i in 0 until array.length()) {
                val o = array.optJSONObject(i) ?: continue
                val item = try {
                    parseTask(o)
                } catch (_: Exception) {
                    null
                }
                if (item != null) list += item
            }
            return list
        }

        /**
         * Reads a server task record into a TaskItem. A record with no id, a status other than the
         * two wire strings, or no version or day yields null. A malformed day, deadlineDate or
         * fireAt throws, and parseTasks catches that.
         */
        private fun parseTask(o: JSONObject): TaskItem? {
            val id = o.optString("id", "")
            val status = TaskStatus.parse(o.optString("status", ""))
            if (id.isEmpty() || status == null || !o.has("version") || !o.has("day")) return null
            // A reminder that was already sent is treated as absent.
            val reminder = o.optJSONObject("reminder")?.takeUnless { it.optBoolean("sent", false) }
            // fireAt carries an offset and is normalised to an Instant, so one moment written with
            // different offsets gives equal values.
            val reminderAt = reminder?.stringOrNull("fireAt")?.let { OffsetDateTime.parse(it).toInstant() }
            // deadlineTime keeps only its first five characters, so 09:30:00 becomes 09:30. Any
            // non-empty onboarding string sets the last flag to true.
            return TaskItem(
                id,
                o.optString("title", ""),
                LocalDate.parse(o.getString("day")),
                status,
                o.optLong("orderInDay", 0),
                o.optString("createdAt", ""),
                o.getInt("version"),
                o.stringOrNull("deadlineDate")?.let(LocalDate::parse),
                o.stringOrNull("deadlineTime")?.take(5),
                reminderAt,
                !o.stringOrNull("onboarding").isNullOrEmpty(),
            )
        }

        /**
         * Writes the cache format that parse reads back. Absent optional values become JSON null,
         * which stringOrNull turns back into null. Statuses are written as wire strings and the
         * failure reason as its enum name.
         */
        fun serialize(snapshot: TaskSnapshot): String {
            val tasks = JSONArray()
            snapshot.tasks.forEach { task ->
                tasks.put(
                    JSONObject()
                        .put("id", task.id)
                        .put("title", task.title)
                        .put("shown", task.shown.wire)
                        .put("confirmed", task.confirmed.wire)
                        .put("version", task.version)
                        .put("deadlineDate", task.deadlineDate?.toString() ?: JSONObject.NULL)
                        .put("deadlineTime", task.deadlineTime ?: JSONObject.NULL)
                        .put("reminderAt", task.reminderAt?.toString() ?: JSONObject.NULL)
                        .put("pending", task.pending)
                        .put("pendingSince", task.pendingSince?.toString() ?: JSONObject.NULL)
                        .put("rank", task.rank)
                        .put("heldAt", task.heldAt?.toString() ?: JSONObject.NULL)
                        .put("slot", task.slot)
                        .put("orderInDay", task.orderInDay)
                        .put("createdAt", task.createdAt)
                )
            }
            val root = JSONObject()
                .put("day", snapshot.day.toString())
                .put("fetchedAt", snapshot.fetchedAt.toString())
                .put("tasks", tasks)
            // When there is no failure the key is left out, and parse then reads failure as null.
            snapshot.failure?.let {
                root.put(
                    "failure",
                    JSONObject()
                        .put("taskId", it.taskId)
                        .put("reason", it.reason.name)
                        .put("wanted", it.wanted.wire)
                )
            }
            root.put("overdue", snapshot.overdue)
            snapshot.transfer?.let { root.put("transfer", writeTransfer(it)) }
            return root.toString()
        }

        /**
         * Reads the format produced by serialize. Entries that are not objects, or whose shown
         * status is unknown, are skipped, and confirmed falls back to shown. A missing id,
         * version, day or fetchedAt throws, and readUnlocked turns that into a null snapshot for
         * the whole file.
         */
        fun parse(text: String): TaskSnapshot {
            val root = JSONObject(text)
            val array = root.optJSONArray("tasks") ?: JSONArray()
            val tasks = ArrayList<WidgetTask>(array.length())
            for (i in 0 until array.length()) {
                val o = array.optJSONObject(i) ?: continue
                val shown = TaskStatus.parse(o.optString("shown")) ?: continue
                tasks += WidgetTask(
                    id = o.getString("id"),
                    title = o.optString("title", ""),
                    shown = shown,
                    confirmed = TaskStatus.parse(o.optString("confirmed")) ?: shown,
                    version = o.getInt("version"),
                    deadlineDate = o.stringOrNull("deadlineDate")?.let(LocalDate::parse),
                    deadlineTime = o.stringOrNull("deadlineTime"),
                    reminderAt = o.stringOrNull("reminderAt")?.let(Instant::parse),
                    pending = o.optInt("pending", 0),
                    pendingSince = o.stringOrNull("pendingSince")?.let(Instant::parse),
                    rank = o.optInt("rank", 0),
                    heldAt = o.stringOrNull("heldAt")?.let(Instant::parse),
                    slot = o.optInt("slot", 0),
                    orderInDay = o.optLong("orderInDay", 0),
                    createdAt = o.optString("createdAt", ""),
                )
            }
            // A failure whose reason matches no ToggleFailure name is dropped entirely. A missing
            // or unknown wanted status defaults to DONE.
            val failure = root.optJSONObject("failure")?.let {
                val reason = ToggleFailure.entries.firstOrNull { reason -> reason.name == it.optString("reason") }
                val wanted = TaskStatus.parse(it.optString("wanted")) ?: TaskStatus.DONE
                reason?.let { why -> TaskFailure(it.getString("taskId"), why, wanted) }
            }
            val day = LocalDate.parse(root.getString("day"))
            val fetchedAt = Instant.parse(root.getString("fetchedAt"))
            // Negative counts are clamped, so -3 reads as 0.
            val overdue = root.optInt("overdue", 0).coerceAtLeast(0)
            val transfer = root.optJSONObject("transfer")?.let(::readTransfer)
            return TaskSnapshot(day, fetchedAt, tasks, failure, overdue, transfer)
        }

        /**
         * Treats a missing key, a JSON null and an empty string all as null, so the
         * JSONObject.NULL values written by serialize come back as null.
         */
        private fun JSONObject.stringOrNull(key: String): String? =
            if (!has(key) || isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

        // Unknown or incomplete records read as absent.
        private fun readTransfer(o: JSONObject): TransferState? = when (o.optString("kind")) {
            "done" -> {
                // A done record needs a non-empty moves array and a timestamp. Without a stored
                // count it uses the array length, so three moves and no count give count 3.
                val moves = o.optJSONArray("moves")
                val at = o.stringOrNull("at")?.let(Instant::parse)
                if (moves == null || moves.length() == 0 || at == null) {
                    null
                } else {
                    TransferState.Done(
                        count = o.optInt("count", moves.length()),
                        movesJson = moves.toString(),
                        at = at,
                        retry = readRetry(o.optString("retry")),
                    )
                }
            }
            "failed" -> o.optString("reason").let { name ->
                TransferFailure.entries.firstOrNull { it.name == name }?.let(TransferState::Failed)
            }
            "partial" -> TransferState.Report(UndoReport.Partial(o.optInt("back", 0), o.optInt("total", 0)))
            "none" -> TransferState.Report(UndoReport.None)
            "undo_refused" -> TransferState.Report(UndoReport.Refused)
            "undo_network" -> TransferState.Report(UndoReport.Network)
            else -> null
        }

        /**
         * Maps back only the two names that writeTransfer emits; an empty or any other name means
         * no retry.
         */
        private fun readRetry(name: String): UndoReport? = when (name) {
            "network" -> UndoReport.Network
            "refused" -> UndoReport.Refused
            else -> null
        }

        private fun writeTransfer(state: TransferState): JSONObject = when (state) {
            is TransferState.Done -> JSONObject()
                .put("kind", "done")
                .put("count", state.count)
                .put("moves", JSONArray(state.movesJson))
                .put("at", state.at.toString())
                .also {
                    // Only Network and Refused retries are stored. Any other retry value,
                    // including null, writes no key and reads back as null.
                    when (state.retry) {
                        UndoReport.Network -> it.put("retry", "network")
                        UndoReport.Refused -> it.put("retry", "refused")
                        else -> Unit
                    }
                }

            is TransferState.Failed -> JSONObject()
                .put("kind", "failed")
                .put("reason", state.reason.name)

            is TransferState.Report -> when (val report = state.report) {
                is UndoReport.Partial -> JSONObject()
                    .put("kind", "partial")
                    .put("back", report.back)
                    .put("total", report.total)

                UndoReport.None -> JSONObject().put("kind", "none")
                UndoReport.Network -> JSONObject().put("kind", "undo_network")
                UndoReport.Refused -> JSONObject().put("kind", "undo_refused")
            }
        }

        /**
         * Builds a reply even when the body is null or not JSON, in which case the task object and
         * its version are null. Codes are checked in order, so any 2xx becomes Ok, and every code
         * not listed becomes Refused.
         */
        fun parsePatch(code: Int, body: String?): PatchReply {
            val task = body?.let {
                try {
                    JSONObject(it).optJSONObject("task")
                } catch (_: Exception) {
                    null
                }
            }
            // version is null unless the key is present, so a 204 with an empty body gives
            // Ok(null).
            val version = task?.takeIf { it.has("version") }?.optInt("version")
            return when {
                code in 200..299 -> PatchReply.Ok(version)
                // On a 409 the server's current status is read from the task object; a missing or
                // unknown status gives null.
                code == 409 -> PatchReply.Conflict(TaskStatus.parse(task?.optString("status")), version)
                code == 404 -> PatchReply.NotFound
                code == 401 -> PatchReply.Unauthorized
                else -> PatchReply.Refused
            }
        }

        /**
         * 401 is checked before the success range. A success whose body is null, is not JSON or
         * has no tasks array counts as Refused, and entries without a non-empty id are skipped.
         */
        fun parseOverdue(code: Int, body: String?): OverdueReply {
            if (code == 401) return OverdueReply.Unauthorized
            if (code !in 200..299) return OverdueReply.Refused
            return try {
                val array = JSONObject(body.orEmpty()).getJSONArray("tasks")
                val ids = ArrayList<String>()
                for (i in 0 until array.length()) {
                    val id = array.optJSONObject(i)?.optString("id").orEmpty()
                    if (id.isNotEmpty()) ids += id
                }
                OverdueReply.Ok(ids)
            } catch (_: Exception) {
                OverdueReply.Refused
            }
        }

        /**
         * Keeps the moves array as raw JSON text next to its length, the same kind of text that
         * TransferState.Done stores as movesJson.
         */
        fun parseTransferReply(code: Int, body: String?): TransferReply {
            if (code == 401) return TransferReply.Unauthorized
            if (code !in 200..299) return TransferReply.Refused
            return try {
                val moves = JSONObject(body.orEmpty()).getJSONArray("moves")
                TransferReply.Ok(moves.length(), moves.toString())
            } catch (_: Exception) {
                TransferReply.Refused
            }
        }

        /**
         * Ok carries the lengths of the tasks and skipped arrays. If either array is missing, the
         * whole reply is Refused.
         */
        fun parseUndo(code: Int, body: String?): UndoReply {
            if (code == 401) return UndoReply.Unauthorized
            if (code !in 200..299) return UndoReply.Refused
            return try {
                val json = JSONObject(body.orEmpty())
                UndoReply.Ok(json.getJSONArray("tasks").length(), json.getJSONArray("skipped").length())
            } catch (_: Exception) {
                UndoReply.Refused
            }
        }
    }
}
