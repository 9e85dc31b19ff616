/*
 * Each HTTP exchange goes to serve, which lets /files through without the bearer, checks the token
 * on everything else and hands method, path, query and body to route. route filters the task,
 * event, errand and note lists built once from the seed. patch, transfer and undo change those
 * same JSON objects in place and bump their versions, so later reads see the change.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the app's own API server, which cannot run here (the README names it): the `/v1`
 * calls the widgets make and the `/files` the update plugin downloads, served on 127.0.0.1 from
 * an in-memory copy of [seed]. Nothing is canned: every reply is computed from the current data,
 * which PATCH, transfer and undo change for as long as this object lives.
 *
 * The seed is relative: days are offsets from today and times are "HH:mm" in its "zone"; they
 * become dates and instants once, when the server is built (seed.json's "_about" has the rules).
 */
class ApiServer(seed: String = ApiServer::class.java.getResource("/seed.json")!!.readText()) {
    private val root = JSONObject(seed)
    private val zone: ZoneId = ZoneId.of(root.optString("zone", "UTC"))
    private val today: LocalDate = LocalDate.now(zone)

    /** The seed's session token; a request with any other bearer, or none, is answered 401. */
    val token: String = root.getString("token")

    private val labels = root.optJSONArray("labels") ?: JSONArray()

    private val tasks = load("tasks", "day") { s, day ->
        JSONObject()
            .put("id", s.getString("id"))
            .put("title", s.getString("title"))
            .put("day", day.toString())
            .put("status", s.optString("status", "todo"))
            .put("createdAt", created(s, day))
            .put("version", s.optInt("version", 1))
            .also { o ->
                // Absent optionals are left out of the task rather than sent as null.
                s.optJSONArray("deadline")?.let {
                    o.put("deadlineDate", today.plusDays(it.getLong(0)).toString())
                    if (it.length() > 1) o.put("deadlineTime", "${it.getString(1)}:00")
                }
                s.optJSONObject("reminder")?.let {
                    val fireAt = iso(moment(it.getJSONArray("at")))
                    o.put("reminder", JSONObject().put("fireAt", fireAt).put("sent", it.optBoolean("sent")))
                }
            }
    }

    private val events = (root.optJSONArray("events") ?: JSONArray()).objects().map { s ->
        val k = s.getLong("day")
        // A day further than tomorrow that leaves this month is mirrored to the other side of
        // today, so "later this month" stays inside the widget's month fetch window.
        val day = today.plusDays(k).let { if (abs(k) > 1 && it.month != today.month) today.minusDays(k) else it }
        // An all-day event runs from the day's midnight to the next day's in the zone.
        val allDay = s.optBoolean("allDay")
        val start = at(day, if (allDay) "00:00" else s.getString("start"))
        val end = if (allDay) at(day.plusDays(1), "00:00") else at(day, s.getString("end"))
        JSONObject()
            .put("id", s.getString("id"))
            .put("title", s.getString("title"))
            .put("location", s.orNull("location"))
            .put("startsAt", start.toInstant().toString())
            .put("endsAt", end.toInstant().toString())
            .put("allDay", allDay)
    }

    private val errands = load("errands", "due") { s, day ->
        JSONObject()
            .put("id", s.getString("id"))
            .put("title", s.getString("title"))
            .put("assigneeName", s.getString("assignee"))
            .put("status", s.optString("status", "open"))
            .put("dueDate", day.toString())
            .put("completedAt", s.optJSONArray("completedAt")?.let { iso(moment(it)) } ?: JSONObject.NULL)
            .put("createdAt", created(s, day))
    }

    private val notes = load("notes", "day") { s, day ->
        JSONObject()
            .put("id", s.getString("id"))
            .put("body", s.getString("body"))
            .put("labelId", s.orNull("labelId"))
            .put("day", day.toString())
            .put("createdAt", created(s, day))
    }

    /** Name → size of each downloadable file; byte i of a file is i % 251. */
    private val files = (root.optJSONArray("files") ?: JSONArray()).objects()
        .associate { it.getString("name") to it.getInt("size") }

    private var server: HttpServer? = null

    /** Binds a free port on 127.0.0.1 and returns the base URL, e.g. `http://127.0.0.1:41234`. */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // With no executor set, the one dispatcher thread serves exchanges in turn, so the data
        // needs no lock.
        s.createContext("/") { ex -> ex.use(::serve) }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        // The update plugin downloads without the bearer (the artifact is pinned by its SHA-256),
        // so files are the one thing served without it.
        if (path.startsWith("/files/")) return file(ex, path.removePrefix("/files/"))
        val (code, body) = if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            401 to error("unauthorized")
        } else try {
            route(ex.requestMethod, path, query(ex), ex.requestBody.readBytes().decodeToString())
        } catch (e: Exception) {
            // A missing parameter, a bad date or malformed JSON is a 400.
            400 to error(e.message ?: "bad request")
        }
        send(ex, code, body.toString().toByteArray(), "application/json; charset=utf-8")
    }

    private fun route(method: String, path: String, q: Map<String, String>, body: String): Pair<Int, JSONObject> =
        when ("$method $path") {
            "GET /v1/calendar/events" -> {
                // Events overlapping the days from..to, both inclusive, in the seed's zone.
                val from = day(q, "from").atStartOfDay(zone).toInstant()
                val to = day(q, "to").plusDays(1).atStartOfDay(zone).toInstant()
                ok("events", events.filter {
                    Instant.parse(it.getString("startsAt")) < to && Instant.parse(it.getString("endsAt")) > from
                })
            }
            // ISO dates order as text, so days are compared as strings.
            "GET /v1/tasks" -> (day(q, "from").toString()..day(q, "to").toString()).let { days ->
                ok("tasks", tasks.filter { it.getString("day") in days })
            }
            "GET /v1/tasks/overdue" -> day(q, "today").toString().let { today ->
                ok("tasks", tasks.filter { it.getString("status") != "done" && it.getString("day") < today })
            }
            "POST /v1/tasks/transfer" -> transfer(JSONObject(body))
            "POST /v1/tasks/transfer/undo" -> undo(JSONObject(body).getJSONArray("moves"))
            "GET /v1/errands" -> day(q, "day").let { day ->
                // Errands due that day, plus closed ones completed that day wherever they were due.
                ok("errands", errands.filter {
                    it.getString("dueDate") == "$day" || (it.getString("status") != "open" && completedOn(it) == day)
                })
            }
            "GET /v1/notes" -> "${day(q, "day")}".let { d -> ok("notes", notes.filter { it.getString("day") == d }) }
            "GET /v1/labels" -> 200 to JSONObject().put("labels", labels)
            else -> if (method == "PATCH" && path.startsWith("/v1/tasks/")) {
                patch(path.removePrefix("/v1/tasks/"), JSONObject(body))
            } else {
                404 to error("no route $method $path")
            }
        }

    /** Applies the status only on the task's current version; a stale one gets 409 and the task as it is. */
    private fun patch(id: String, body: JSONObject): Pair<Int, JSONObject> {
        val task = tasks.find { it.getString("id") == id } ?: return 404 to error("no task $id")
        val status = body.getString("status").also { require(it == "todo" || it == "done") { "bad status $it" } }
        if (body.getInt("version") != task.getInt("version")) return 409 to JSONObject().put("task", task)
        task.put("status", status).put("version", task.getInt("version") + 1)
        return 200 to JSONObject().put("task", task)
    }

    /** Moves the known ids to the day; tasks already there make no move. */
    private fun transfer(body: JSONObject): Pair<Int, JSONObject> {
        val day = LocalDate.parse(body.getString("day")).toString()
        val ids = body.getJSONArray("ids").let { a -> (0 until a.length()).map(a::getString) }
        val moves = JSONArray()
        tasks.filter { it.getString("id") in ids && it.getString("day") != day }.forEach {
            moves.put(JSONObject().put("id", it.getString("id")).put("from", it.getString("day")).put("to", day))
            move(it, day)
        }
        return 200 to JSONObject().put("moves", moves)
    }

    /** Moves back each task still on the day its move took it to; the rest are skipped. */
    private fun undo(moves: JSONArray): Pair<Int, JSONObject> {
        val back = JSONArray()
        val skipped = JSONArray()
        moves.objects().forEach { m ->
            val id = m.getString("id")
            val task = tasks.find { it.getString("id") == id }?.takeIf { it.getString("day") == m.getString("to") }
            if (task == null) skipped.put(id) else back.put(move(task, "${LocalDate.parse(m.getString("from"))}"))
        }
        return 200 to JSONObject().put("tasks", back).put("skipped", skipped)
    }

    /** The day, in the zone, an errand was closed on; null while it has no completedAt. */
    private fun completedOn(errand: JSONObject): LocalDate? = if (errand.isNull("completedAt")) null
        else OffsetDateTime.parse(errand.getString("completedAt")).atZoneSameInstant(zone).toLocalDate()

    /** Any change of a task bumps its version, as a toggle does. */
    private fun move(task: JSONObject, day: String) = task.put("day", day).put("version", task.getInt("version") + 1)

    /** 200 with the whole file, or 206 from N on `Range: bytes=N-`; 416 past the end. */
    private fun file(ex: HttpExchange, name: String) {
        val size = files[name] ?: return send(ex, 404, "$name: no such file".toByteArray(), "text/plain")
        val from = ex.requestHeaders.getFirst("Range")
            ?.let { Regex("bytes=(\\d+)-").matchEntire(it)?.groupValues?.get(1)?.toLong() }
        if (from != null && from >= size) {
            ex.responseHeaders.set("Content-Range", "bytes */$size")
            return send(ex, 416, ByteArray(0), "application/octet-stream")
        }
        val start = (from ?: 0).toInt()
        if (from != null) ex.responseHeaders.set("Content-Range", "bytes $start-${size - 1}/$size")
        val bytes = ByteArray(size - start) { ((start + it) % 251).toByte() }
        send(ex, if (from != null) 206 else 200, bytes, "application/vnd.android.package-archive")
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        // A length of -1 tells the server there is no body at all.
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    /**
     * The seed's [key] array turned into wire objects; orderInDay, unless given, is the item's
     * place among the seed's items of the same [dayKey].
     */
    private fun load(key: String, dayKey: String, wire: (JSONObject, LocalDate) -> JSONObject): List<JSONObject> {
        val places = HashMap<Long, Int>()
        return (root.optJSONArray(key) ?: JSONArray()).objects().map { s ->
            val k = s.getLong(dayKey)
            val place = places.merge(k, 1, Int::plus)!!
            wire(s, today.plusDays(k)).put("orderInDay", s.optLong("orderInDay", place.toLong()))
        }
    }

    /** The seed's createdAt, else 09:00 the day before the item's day (yesterday at the latest). */
    private fun created(s: JSONObject, day: LocalDate): String =
        iso(s.optJSONArray("createdAt")?.let(::moment) ?: at(minOf(day, today).minusDays(1), "09:00"))

    /** A seed moment, `[day, "HH:mm"]`. */
    private fun moment(a: JSONArray): OffsetDateTime = at(today.plusDays(a.getLong(0)), a.getString(1))

    private fun at(day: LocalDate, time: String): OffsetDateTime =
        day.atTime(LocalTime.parse(time)).atZone(zone).toOffsetDateTime()

    /** Always with seconds and the offset, e.g. `2026-12-16T09:00:00Z`. */
    private fun iso(t: OffsetDateTime): String = t.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    private fun day(q: Map<String, String>, key: String): LocalDate =
        LocalDate.parse(q[key] ?: throw IllegalArgumentException("missing $key"))

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }

    /** 200 with [items] under [key], ordered by day and orderInDay where they have them. */
    private fun ok(key: String, items: List<JSONObject>): Pair<Int, JSONObject> {
        val sorted = items.sortedWith(compareBy({ it.optString("day") }, { it.optLong("orderInDay") }))
        return 200 to JSONObject().put(key, JSONArray(sorted))
    }

    private fun error(message: String) = JSONObject().put("error", message)

    /** A missing key and JSON null both give JSON null (optString would give the text "null"). */
    private fun JSONObject.orNull(key: String): Any = if (isNull(key)) JSONObject.NULL else getString(key)

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)
}
