/*
 * Routes each ContentProvider call by the URI's first path segment to a table of a lazily opened
 * SQLite file, after checking the calendar permission. Writes to Events recompute every event's
 * lastDate through stampEnds, and deletes sweep orphans. Reads of events or instances go through
 * the two views that join in the calendar's columns.
 */
package stubs

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.CalendarContract
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Stand-in for the phone's calendar provider (CalendarContract, authority com.android.calendar),
 * which Robolectric does not have; the README names it. It keeps calendars, events, attendees and
 * reminders in a file-backed SQLite database, with the columns CalendarContract names, and serves
 * just what the app calls:
 * - `calendars`, `calendars/<id>`: query, insert (caller_is_syncadapter and other query
 *   parameters are accepted and ignored);
 * - `events`, `events/<id>`: insert, query (joined with the event's calendar, so account_type and
 *   the like come with it), update and delete;
 * - `exception/<seriesId>`: insert one exception row of that series, answered as `events/<id>`;
 * - `instances/when/<begin>/<end>`: what [CalendarContract.Instances.query] asks;
 * - `attendees`, `reminders` (and `/<id>`): insert, query, update, delete.
 *
 * As on the phone, reads need READ_CALENDAR and writes WRITE_CALENDAR (else SecurityException),
 * and every write notifies its URI, which observers of [CalendarContract.CONTENT_URI] hear.
 * Unlike the phone, a series is not expanded: it shows once, at its own start; and a delete
 * removes the row rather than marking it `deleted` for a sync adapter.
 */
class CalendarProviderStandIn : ContentProvider() {

    private val db: SQLiteDatabase by lazy { Store(context!!).writableDatabase }

    override fun onCreate(): Boolean = true

    /**
     * Every URI gets a null type here, whereas the platform calendar provider reports MIME types
     * for its events, reminders and instances URIs.
     */
    override fun getType(uri: Uri): String? = null

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        need(Manifest.permission.READ_CALENDAR)
        val segments = uri.pathSegments
        val (source, where) =
            if (segments.firstOrNull() == "instances") {
                // instances/when/<begin>/<end>. As on the phone, an instance that touches the
                // window at either edge counts. Instances.query adds "visible=?" itself.
                INSTANCES to where("begin <= ? AND \"end\" >= ?", listOf(segments[3], segments[2]), selection, selectionArgs)
            } else {
                val table = table(uri)
                (if (table == EVENTS) EVENTS_VIEW else table) to byId(uri, selection, selectionArgs)
            }
        return db.query(source, projection, where.first, where.second, null, null, sortOrder)
            .apply { setNotificationUri(context!!.contentResolver, uri) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        need(Manifest.permission.WRITE_CALENDAR)
        val series = uri.pathSegments.takeIf { it.firstOrNull() == "exception" }?.get(1)
        val table = if (series != null) EVENTS else table(uri)
        val row = if (series != null) exceptionOf(series, values ?: ContentValues()) else ContentValues(values ?: ContentValues())
        val calendar = row.getAsString(CalendarContract.Events.CALENDAR_ID)
        // As on the phone, an event with no organizer given is organized by its calendar's owner.
        if (table == EVENTS && !row.containsKey(CalendarContract.Events.ORGANIZER) && calendar != null) {
            row.put(
                CalendarContract.Events.ORGANIZER,
                DatabaseUtils.stringForQuery(db, "SELECT (SELECT ownerAccount FROM Calendars WHERE _id = ?)", arrayOf(calendar)),
            )
        }
        // The row goes in with no field checked, whereas the platform provider rejects, with
        // IllegalArgumentException, an app's event that lacks calendar_id or eventTimezone, and an
        // attendee or reminder row that lacks event_id.
        val id = db.insertOrThrow(table, null, row)
        if (table == EVENTS) stampEnds()
        // Like the phone, the exception starts with the series' guest list.
        if (series != null) {
            db.execSQL(
                "INSERT INTO Attendees (event_id, $ATTENDEE_COLUMNS) SELECT ?, $ATTENDEE_COLUMNS FROM Attendees WHERE event_id = ?",
                arrayOf(id, series),
            )
        }
        val base = if (series != null) CalendarContract.Events.CONTENT_URI else uri.buildUpon().clearQuery().build()
        return ContentUris.withAppendedId(base, id).also(::notify)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        need(Manifest.permission.WRITE_CALENDAR)
        val table = table(uri)
        val (where, args) = byId(uri, selection, selectionArgs)
        val count = db.update(table, values, where, args)
        if (table == EVENTS) stampEnds()
        if (count > 0) notify(uri)
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        need(Manifest.permission.WRITE_CALENDAR)
        val (where, args) = byId(uri, selection, selectionArgs)
        val count = db.delete(table(uri), where, args)
        // As on the phone, a calendar takes its events along, and an event its exceptions, guests
        // and reminders.
        ORPHANS.forEach(db::execSQL)
        if (count > 0) notify(uri)
        return count
    }

    /**
     * The exception row of [seriesId]: the series' row (calendar, title, times, organizer...)
     * without its own id, sync id or rule, pointing back at the series, under [given]. It starts
     * at the slot it replaces unless [given] moves it, and keeps the series' duration unless
     * [given] sets one.
     */
    private fun exceptionOf(seriesId: String, given: ContentValues): ContentValues {
        val row = ContentValues()
        db.query(EVENTS, null, "_id = ?", arrayOf(seriesId), null, null, null).use { c ->
            require(c.moveToFirst()) { "No event $seriesId" }
            DatabaseUtils.cursorRowToContentValues(c, row)
        }
        row.put(CalendarContract.Events.ORIGINAL_ID, seriesId)
        row.put(CalendarContract.Events.ORIGINAL_SYNC_ID, row.getAsString(CalendarContract.Events._SYNC_ID))
        row.put(CalendarContract.Events.ORIGINAL_ALL_DAY, row.getAsString(CalendarContract.Events.ALL_DAY))
        // With no originalInstanceTime given, dtstart is stored as null here, whereas the platform
        // provider throws IllegalArgumentException for an exception that does not name the
        // instance it replaces.
        row.put(CalendarContract.Events.DTSTART, given.getAsLong(CalendarContract.Events.ORIGINAL_INSTANCE_TIME))
        NOT_COPIED.forEach(row::remove)
        row.putAll(given)
        return row
    }

    /**
     * Keeps each event's lastDate at its end, dtend or else dtstart + duration, which the
     * instances view reads as `end`. A series keeps the end of its first occurrence, the only one
     * shown here (on the phone lastDate is the series' last end).
     */
    private fun stampEnds() {
        db.query(EVENTS, arrayOf("_id", "dtstart", "dtend", "duration"), null, null, null, null, null).use { c ->
            while (c.moveToNext()) {
                val end =
                    when {
                        !c.isNull(2) -> c.getLong(2)
                        c.isNull(1) -> null
                        else -> c.getLong(1) + durationMs(c.getString(3))
                    }
                val row = ContentValues().apply { put(CalendarContract.Events.LAST_DATE, end) }
                db.update(EVENTS, row, "_id = ?", arrayOf(c.getString(0)))
            }
        }
    }

    private fun need(permission: String) {
        if (context!!.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Permission Denial: requires $permission")
        }
    }

    private fun notify(uri: Uri) = context!!.contentResolver.notifyChange(uri, null)

    private fun table(uri: Uri): String =
        when (uri.pathSegments.firstOrNull()) {
            "calendars" -> "Calendars"
            "events" -> EVENTS
            "attendees" -> "Attendees"
            "reminders" -> "Reminders"
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }

    /** The row a `<table>/<id>` URI names, AND the caller's selection. */
    private fun byId(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>> {
        val id = uri.pathSegments.getOrNull(1)
        return where(id?.let { "_id = ?" }, listOfNotNull(id), selection, args)
    }

    /** The URI's own condition AND the caller's selection, with the URI's args first. */
    private fun where(own: String?, ownArgs: List<String>, selection: String?, args: Array<String>?): Pair<String?, Array<String>> =
        listOfNotNull(own, selection?.takeIf { it.isNotBlank() }?.let { "($it)" }).joinToString(" AND ").ifEmpty { null } to
            (ownArgs + args.orEmpty()).toTypedArray()

    private class Store(context: Context) : SQLiteOpenHelper(context, "calendar-stand-in.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            SCHEMA.forEach(db::execSQL)
            seed(db)
        }

        /**
         * The phone's own data, as its account would have synced it: a calendar of the owner's
         * with today's dentist visit (a reminder), a daily stand-up series with a sync id, and a
         * lunch someone else organizes with the owner invited; and a read-only holiday calendar.
         */
        private fun seed(db: SQLiteDatabase) {
            val today = LocalDate.now(ZoneOffset.UTC)
            fun at(hour: Int) = today.atTime(hour, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
            val utcDay = today.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            val calendars = "INSERT INTO Calendars (account_name, account_type, calendar_displayName, calendar_color, " +
                "calendar_access_level, ownerAccount, sync_events) VALUES (?, 'com.google', ?, ?, ?, ?, 1)"
            db.execSQL(calendars, arrayOf(OWNER, "Personal", 0xFF3366CC.toInt(), 700, OWNER))
            db.execSQL(calendars, arrayOf(OWNER, "Holidays", 0xFF33AA66.toInt(), 200, "holidays@group.example.com"))
            val events = "INSERT INTO Events (calendar_id, title, dtstart, dtend, duration, rrule, _sync_id, allDay, " +
                "eventTimezone, organizer, hasAttendeeData, lastDate) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?)"
            val zone = "UTC"
            db.execSQL(events, arrayOf(1, "Dentist", at(15), at(16), null, null, "sync-dentist", 0, zone, OWNER, at(16)))
            db.execSQL(events, arrayOf(1, "Stand-up", at(9), null, "PT30M", "FREQ=DAILY", "sync-standup", 0, zone, OWNER, at(9) + 1_800_000))
            db.execSQL(events, arrayOf(1, "Team lunch", at(12), at(13), null, null, "sync-lunch", 0, zone, "boss@example.com", at(13)))
            db.execSQL(events, arrayOf(2, "Holiday", utcDay, utcDay + 86_400_000, null, null, "sync-holiday", 1, "UTC", null, utcDay + 86_400_000))
            // Adding a reminder leaves the event's hasAlarm untouched here, both in this seed and
            // through insert, whereas the platform provider sets hasAlarm on the event when one of
            // its reminders is inserted.
            db.execSQL("INSERT INTO Reminders (event_id, minutes, method) VALUES (1, 30, 1)")
            val guests = "INSERT INTO Attendees (event_id, attendeeEmail, attendeeStatus, attendeeRelationship, attendeeType) VALUES (3, ?, ?, ?, 1)"
            db.execSQL(guests, arrayOf("boss@example.com", 1, 2))
            db.execSQL(guests, arrayOf(OWNER, 3, 1))
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    companion object {
        private const val OWNER = "me@example.com"
        private const val EVENTS = "Events"
        private const val EVENTS_VIEW = "EventsView"
        private const val INSTANCES = "Instances"
        private const val ATTENDEE_COLUMNS =
            "attendeeName, attendeeEmail, attendeeStatus, attendeeRelationship, attendeeType, attendeeIdentity, attendeeIdNamespace"

        /** Columns of the series that an exception row does not inherit. */
        private val NOT_COPIED = listOf("_id", "_sync_id", "rrule", "rdate", "exrule", "exdate", "dtend", "lastDate", "dirty")

        /** An RFC 5545 duration: P1W, P1D, PT3600S, PT1H30M, P1DT2H... */
        private val DURATION = Regex("""([+-]?)P(?:(\d+)W)?(?:(\d+)D)?(?:T(?:(\d+)H)?(?:(\d+)M)?(?:(\d+)S)?)?""")

        /** The duration in ms; a missing or unreadable one counts as zero. */
        private fun durationMs(text: String?): Long {
            val (sign, weeks, days, hours, minutes, seconds) =
                DURATION.matchEntire(text?.trim().orEmpty())?.destructured ?: return 0
            val units = listOf(weeks to 604_800L, days to 86_400L, hours to 3_600L, minutes to 60L, seconds to 1L)
            val ms = units.sumOf { (count, unit) -> (count.toLongOrNull() ?: 0L) * unit } * 1000L
            return if (sign == "-") -ms else ms
        }

        /** Deletes whatever lost its calendar, series or event. */
        private val ORPHANS = listOf(
            "DELETE FROM Events WHERE calendar_id NOT IN (SELECT _id FROM Calendars)",
            "DELETE FROM Events WHERE original_id NOT IN (SELECT _id FROM Events)",
            "DELETE FROM Attendees WHERE event_id NOT IN (SELECT _id FROM Events)",
            "DELETE FROM Reminders WHERE event_id NOT IN (SELECT _id FROM Events)",
        )

        /** As on the phone, the guest row of the calendar's owner is the event's selfAttendeeStatus. */
        private const val SELF_STATUS =
            "ON Attendees BEGIN UPDATE Events SET selfAttendeeStatus = NEW.attendeeStatus WHERE _id = NEW.event_id " +
                "AND NEW.attendeeEmail = (SELECT ownerAccount FROM Calendars WHERE _id = Events.calendar_id) COLLATE NOCASE; END"

        /** Tables and defaults as on the phone; every column nullable so a test can build odd rows. */
        private val SCHEMA = listOf(
            "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, _sync_id TEXT, account_name TEXT, " +
                "account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER, " +
                "calendar_access_level INTEGER, visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 0, " +
                "ownerAccount TEXT, calendar_timezone TEXT, canOrganizerRespond INTEGER DEFAULT 1, " +
                "maxReminders INTEGER DEFAULT 5, allowedReminders TEXT DEFAULT '0,1', allowedAvailability TEXT, " +
                "allowedAttendeeTypes TEXT, isPrimary INTEGER, deleted INTEGER DEFAULT 0, dirty INTEGER)",
            "CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, _sync_id TEXT, " +
                "title TEXT, description TEXT, eventLocation TEXT, eventColor INTEGER, eventStatus INTEGER, " +
                "selfAttendeeStatus INTEGER DEFAULT 0, dtstart INTEGER, dtend INTEGER, duration TEXT, " +
                "eventTimezone TEXT, eventEndTimezone TEXT, allDay INTEGER DEFAULT 0, accessLevel INTEGER DEFAULT 0, " +
                "availability INTEGER DEFAULT 0, hasAlarm INTEGER DEFAULT 0, rrule TEXT, rdate TEXT, exrule TEXT, " +
                "exdate TEXT, original_id INTEGER, original_sync_id TEXT, originalInstanceTime INTEGER, " +
                "originalAllDay INTEGER, lastDate INTEGER, hasAttendeeData INTEGER DEFAULT 0, " +
                "guestsCanModify INTEGER DEFAULT 0, guestsCanInviteOthers INTEGER DEFAULT 1, " +
                "guestsCanSeeGuests INTEGER DEFAULT 1, organizer TEXT, isOrganizer INTEGER, uid2445 TEXT, " +
                "customAppPackage TEXT, customAppUri TEXT, deleted INTEGER DEFAULT 0, dirty INTEGER)",
            "CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT, " +
                "attendeeEmail TEXT, attendeeStatus INTEGER, attendeeRelationship INTEGER, attendeeType INTEGER, " +
                "attendeeIdentity TEXT, attendeeIdNamespace TEXT)",
            "CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, " +
                "method INTEGER DEFAULT 0)",
            "CREATE TRIGGER self_status_insert AFTER INSERT $SELF_STATUS",
            "CREATE TRIGGER self_status_update AFTER UPDATE OF attendeeStatus $SELF_STATUS",
            // Events read with their calendar's columns, as the phone's Events view gives them.
            "CREATE VIEW EventsView AS SELECT e.*, c.account_name, c.account_type, c.ownerAccount, " +
                "c.calendar_displayName, c.calendar_color, c.calendar_access_level, c.visible, c.sync_events, " +
                "c.calendar_timezone, c.canOrganizerRespond, c.maxReminders, c.allowedReminders, c.isPrimary, " +
                "COALESCE(e.eventColor, c.calendar_color) AS displayColor " +
                "FROM Events e LEFT JOIN Calendars c ON c._id = e.calendar_id",
            // One instance per row, at its own start: a series is hidden by an exception in its
            // start's slot, and a canceled exception shows nothing, as on the phone.
            "CREATE VIEW Instances AS SELECT *, _id AS event_id, dtstart AS begin, lastDate AS \"end\" " +
                "FROM EventsView s WHERE (original_id IS NULL OR eventStatus IS NOT 2) AND NOT EXISTS " +
                "(SELECT 1 FROM Events x WHERE x.original_id = s._id AND x.originalInstanceTime = s.dtstart)",
        )
    }
}
