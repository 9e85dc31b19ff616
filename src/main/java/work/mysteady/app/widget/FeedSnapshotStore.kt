/*
 * Keeps one day's feed snapshot as a JSON file and turns raw JSON into feed items. The companion
 * parses raw records: errands, notes, and labels by id. It also converts a FeedSnapshot to and
 * from the file's own JSON format. Labels must be parsed first, because parseNotes swaps each
 * note's label id for a name from that map. Every read, write and clear on an instance runs under
 * one lock shared by the whole process. So a reader never sees a half-swapped file from another
 * thread.
 */
package work.mysteady.app.widget

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime

class FeedSnapshotStore(private val file: File) {

    /**
     * Goes through applicationContext's filesDir, so every store built from any Context points at
     * the same file.
     */
    constructor(context: Context) : this(
        File(context.applicationContext.filesDir, FILE),
    )

    /**
     * Считать слепок. Нет файла или он не разбирается — `null`.
     */
    fun read(): FeedSnapshot? = synchronized(LOCK) {
        // A missing file gives null without parsing. Any failure after that also gives null,
        // whether bad JSON, a missing key or a bad date.
        if (!file.exists()) return null
        try {
            parse(file.readText())
        } catch (e: Exception) {
            null
        }
    }

    fun write(snapshot: FeedSnapshot) {
        synchronized(LOCK) {
            // Пишем во временный файл и подменяем им основной; если подмена
            // не удалась — пишем основной напрямую и убираем временный.
            val tmp = File(file.parentFile, "$FILE.tmp")
            tmp.writeText(serialize(snapshot))
            if (!tmp.renameTo(file)) {
                // This fallback serializes the snapshot a second time and overwrites the main file
                // in place. The leftover temp file is then removed.
                file.writeText(serialize(snapshot))
                tmp.delete()
            }
        }
    }

    fun clear() {
        synchronized(LOCK) {
            // Deleting a file that is not there does nothing, so clear also works on an empty
            // store.
            file.delete()
            File(file.parentFile, "$FILE.tmp").delete()
        }
    }

    companion object {

        private const val FILE = "widget-feed-snapshot.json"
        /**
         * Held in the companion, so all store instances share it, even ones built on different
         * files.
         */
        private val LOCK = Any()

        /** Наибольшая длина превью заметки. */
        const val PREVIEW_LIMIT = 120

        /**
         * Items that are not objects are skipped. So are records that parseErrand rejects or that
         * throw. The other records keep their original order.
         */
        fun parseErrands(array: JSONArray): List<FeedErrand> {
            val list = ArrayList<FeedErrand>(array.length())
            for (i in 0 until array.length()) {
                val o = array.optJSONObject(i) ?: continue
                // Запись не разобрал — отбрасываем её, а не весь список.
                val errand = try {
                    parseErrand(o)
                } catch (e: Exception) {
                    null
                }
                if (errand != null) list.add(errand)
            }
            return list
        }

        /**
         * Returns null when the id is empty, the status is not recognised, or dueDate is absent. A
         * dueDate that is present but malformed throws instead, and parseErrands catches it.
         * completedAt is read as an offset date-time and stored as an Instant, so a "+03:00" time
         * becomes the same moment in UTC.
         */
        private fun parseErrand(o: JSONObject): FeedErrand? {
            val id = o.optString("id", "")
            val status = ErrandStatus.parse(o.optString("status", ""))
            if (id.isEmpty() || status == null || !o.has("dueDate")) return null
            return FeedErrand(
                id = id,
                title = o.optString("title", ""),
                assignee = o.optString("assigneeName", ""),
                status = status,
                dueDate = LocalDate.parse(o.getString("dueDate")),
                completedAt = o.stringOrNull("completedAt")?.let { OffsetDateTime.parse(it).toInstant() },
                orderInDay = o.optLong("orderInDay", 0L),
                createdAt = o.optString("createdAt", ""),
            )
        }

        /**
         * Drops bad records the same way parseErrands does. labels should be the map built by
         * parseLabels from the same data.
         */
        fun parseNotes(array: JSONArray, labels: Map<String, String>): List<FeedNote> {
            val list = ArrayList<FeedNote>(array.length())
            for (i in 0 until array.length()) {
                val o = array.optJSONObject(i) ?: continue
                // Запись не разобрал — отбрасываем её, а не весь список.
                val note = try {
                    parseNote(o, labels)
                } catch (e: Exception) {
                    null
                }
                if (note != null) list.add(note)
            }
            return list
        }

        /**
         * The body is cut to a preview of at most PREVIEW_LIMIT by DayFeed.notePreview. onboarding
         * is true when the key holds any non-empty string.
         */
        private fun parseNote(o: JSONObject, labels: Map<String, String>): FeedNote? {
            val id = o.optString("id", "")
            if (id.isEmpty() || !o.has("day")) return null
            return FeedNote(
                id = id,
                preview = DayFeed.notePreview(o.optString("body", ""), PREVIEW_LIMIT),
                // Метка хранится по id, в заметку идёт её имя.
                label = o.stringOrNull("labelId")?.let { labels[it] },
                day = LocalDate.parse(o.getString("day")),
                orderInDay = o.optLong("orderInDay", 0L),
                createdAt = o.optString("createdAt", ""),
                onboarding = o.stringOrNull("onboarding") != null,
            )
        }

        /**
         * Entries with an empty id or an empty name are skipped. If an id repeats, the later name
         * overwrites the earlier one.
         */
        fun parseLabels(array: JSONArray): Map<String, String> {
            val map = HashMap<String, String>()
            for (i in 0 until array.length()) {
                val o = array.optJSONObject(i) ?: continue
                val id = o.optString("id", "")
                val name = o.optString("name", "")
                if (id.isNotEmpty() && name.isNotEmpty()) {
                    map[id] = name
                }
            }
            return map
        }

        /**
         * Produces the snapshot format that parse reads. It uses "assignee", not "assigneeName",
         * and writes the status by its enum name so that parse can use valueOf.
         */
        fun serialize(snapshot: FeedSnapshot): String = JSONObject().apply {
            put("day", snapshot.day.toString())
            put("fetchedAt", snapshot.fetchedAt.toString())
            put(
                "errands",
                JSONArray().apply {
                    snapshot.errands.forEach { e ->
                        put(
                            JSONObject().apply {
                                put("id", e.id)
                                put("title", e.title)
                                put("assignee", e.assignee)
                                put("status", e.status.name)
                                put("dueDate", e.dueDate.toString())
                                // Ключ пишется всегда, при отсутствии значения — как null.
                                put("completedAt", e.completedAt?.toString() ?: JSONObject.NULL)
                                put("orderInDay", e.orderInDay)
                                put("createdAt", e.createdAt)
                            },
                        )
                    }
                },
            )
            put(
                "notes",
                JSONArray().apply {
                    snapshot.notes.forEach { n ->
                        put(
                            JSONObject().apply {
                                put("id", n.id)
                                put("preview", n.preview)
                                // A null label is written as JSON null. stringOrNull turns that
                                // back into null on read.
                                put("label", n.label ?: JSONObject.NULL)
                                put("day", n.day.toString())
                                put("orderInDay", n.orderInDay)
                                put("createdAt", n.createdAt)
                                put("onboarding", n.onboarding)
                            },
                        )
                    }
                },
            )
        }.toString()

        /**
         * Reads only the format that serialize writes. Missing errands or notes arrays become
         * empty lists. A bad day or fetchedAt, or a bad field inside a record, throws out of the
         * whole parse, and read turns that into null.
         */
        fun parse(text: String): FeedSnapshot {
            val root = JSONObject(text)
            val errandsJson = root.optJSONArray("errands") ?: JSONArray()
            val notesJson = root.optJSONArray("notes") ?: JSONArray()
            return FeedSnapshot(
                day = LocalDate.parse(root.getString("day")),
                fetchedAt = Instant.parse(root.getString("fetchedAt")),
                errands = (0 until errandsJson.length()).mapNotNull { i ->
                    val e = errandsJson.optJSONObject(i) ?: return@mapNotNull null
                    // Неизвестный статус — пропускаем запись; прочие ошибки роняют весь разбор.
                    val status = runCatching { ErrandStatus.valueOf(e.getString("status")) }.getOrNull()
                        ?: return@mapNotNull null
                    // completedAt is parsed here as an Instant, matching Instant.toString in
                    // serialize, not as an offset date-time.
                    FeedErrand(
                        id = e.getString("id"),
                        title = e.optString("title", ""),
                        assignee = e.optString("assignee", ""),
                        status = status,
                        dueDate = LocalDate.parse(e.getString("dueDate")),
                        completedAt = e.stringOrNull("completedAt")?.let { Instant.parse(it) },
                        orderInDay = e.optLong("orderInDay", 0L),
                        createdAt = e.optString("createdAt", ""),
                    )
                },
                notes = (0 until notesJson.length()).mapNotNull { i ->
                    val n = notesJson.optJSONObject(i) ?: return@mapNotNull null
                    FeedNote(
                        id = n.getString("id"),
                        preview = n.optString("preview", ""),
                        label = n.stringOrNull("label"),
                        day = LocalDate.parse(n.getString("day")),
                        orderInDay = n.optLong("orderInDay", 0L),
                        createdAt = n.optString("createdAt", ""),
                        onboarding = n.optBoolean("onboarding", false),
                    )
                },
            )
        }

        /**
         * An absent key, a JSON null and an empty string all map to null. So an empty label or
         * completedAt is read back as null.
         */
        private fun JSONObject.stringOrNull(key: String): String? =
            if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null
    }
}
