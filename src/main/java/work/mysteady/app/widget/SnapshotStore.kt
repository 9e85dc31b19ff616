/*
 * Persists one Snapshot as JSON in the app files directory, guarded by a lock shared by every
 * instance in the process. update reads, transforms and writes under that lock, so concurrent
 * read-modify-write calls never interleave; a null transform result skips the write. A file that
 * is missing or fails to parse reads as null instead of throwing.
 */
package work.mysteady.app.widget

import android.content.Context
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** File-backed snapshot. Writes go to a temp file that is then renamed over the real file. */
class SnapshotStore(private val file: File) {
    constructor(context: Context) : this(File(context.applicationContext.filesDir, FILE))

    fun read(): Snapshot? = synchronized(LOCK) { readUnlocked() }

    fun update(transform: (Snapshot?) -> Snapshot?): Snapshot? = synchronized(LOCK) {
        transform(readUnlocked())?.also(::writeUnlocked)
    }

    fun clear() {
        synchronized(LOCK) { file.delete() }
    }

    private fun readUnlocked(): Snapshot? {
        if (!file.exists()) return null
        // Any parse failure, such as a missing fetchedAt, makes the whole snapshot read as null.
        return try { parse(file.readText()) } catch (e: Exception) { null }
    }

    private fun writeUnlocked(snapshot: Snapshot) {
        val temp = File(file.parentFile, "$FILE.tmp")
        temp.writeText(serialize(snapshot))
        // When the rename fails, the real file is written directly and the leftover temp copy
        // deleted.
        if (!temp.renameTo(file)) {
            file.writeText(serialize(snapshot))
            temp.delete()
        }
    }

    companion object {
        private const val FILE = "widget-snapshot.json"
        /**
         * Held in the companion, so it serialises every instance, even ones built on different
         * files.
         */
        private val LOCK = Any()

        fun parse(text: String): Snapshot {
            val root = JSONObject(text)
            // A missing events array gives an empty list; fetchedAt is required and throws if
            // absent or not an ISO-8601 instant.
            val events = parseEvents(root.optJSONArray("events") ?: JSONArray())
            return Snapshot(
                events = events,
                fetchedAt = Instant.parse(root.getString("fetchedAt")),
                deviceProviderFailed = root.optBoolean("deviceProviderFailed", false),
            )
        }

        fun parseEvents(array: JSONArray): List<EventItem> =
            (0 until array.length()).mapNotNull { i ->
                try {
                    val o = array.optJSONObject(i) ?: return@mapNotNull null
                    val id = o.optString("id", "")
                    val startsAt = o.optString("startsAt", "")
                    val endsAt = o.optString("endsAt", "")
                    // Events lacking id, startsAt or endsAt are dropped instead of failing the
                    // whole list.
                    if (id.isEmpty() || startsAt.isEmpty() || endsAt.isEmpty()) return@mapNotNull null
                    EventItem(
                        id = id,
                        title = o.optString("title", ""),
                        location = o.optString("location", "").takeIf { !it.isNullOrBlank() && !o.isNull("location") },
                        startsAt = Instant.parse(startsAt),
                        endsAt = Instant.parse(endsAt),
                        allDay = o.optBoolean("allDay", false),
                    )
                } catch (e: Exception) {
                    null // skip just this malformed event; the rest are kept
                }
            }

        fun serialize(snapshot: Snapshot): String {
            val events = JSONArray()
            snapshot.events.forEach {
                events.put(JSONObject()
                    .put("id", it.id)
                    .put("title", it.title)
                    .put("location", it.location ?: JSONObject.NULL)
                    .put("startsAt", it.startsAt.toString())
                    .put("endsAt", it.endsAt.toString())
                    .put("allDay", it.allDay))
            }
            return JSONObject()
                .put("events", events)
                .put("fetchedAt", snapshot.fetchedAt.toString())
                .put("deviceProviderFailed", snapshot.deviceProviderFailed)
                .toString()
        }
    }
}
