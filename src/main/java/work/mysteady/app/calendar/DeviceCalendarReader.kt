/*
 * Reads the Android calendar provider through the content resolver and turns cursor rows into app
 * models: calendars, event instances in a time window, one event's editable fields, its series
 * master, attendees and reminders. Every query except the instance query goes through readRows,
 * which wraps a thrown exception or a null cursor in ProviderFailure, closes the cursor and passes
 * each row to a callback. The column indices handed to the nullable getters must match the order
 * of the projection arrays. eventDetails combines the event row with separate reminder, attendee
 * and optional series-master queries, so one call can run up to four queries.
 */
package work.mysteady.app.calendar

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract
import androidx.core.content.ContextCompat

/**
 * Чтение системного хранилища CalendarContract: календари, экземпляры
 * событий, поля одного события, его участники и напоминания. Любая
 * недоступность самого хранилища бросается как [ProviderFailure].
 */
class DeviceCalendarReader(context: Context) {

    /**
     * The application context is kept instead of the one passed in, so a reader built from an
     * Activity does not hold that Activity alive.
     */
    private val context: Context = context.applicationContext

    /** Выдано ли разрешение READ_CALENDAR. */
    fun granted(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED

    /** Календари устройства; строки, которые отбрасывает
     *  [DeviceCalendarModel.calendar], пропускаются. Бросает [ProviderFailure]
     *  при недоступности системного хранилища. */
    fun calendars(): List<DeviceCalendar> {
        val list = ArrayList<DeviceCalendar>()
        // Indices 0 to 8 follow CALENDAR_COLUMNS: id, display name, account name, account type,
        // owner account, color, visible, sync events, access level. Reordering that array without
        // updating these indices feeds the wrong value into each field.
        readRows(CalendarContract.Calendars.CONTENT_URI, CALENDAR_COLUMNS) { c ->
            DeviceCalendarModel.calendar(
                c.longOrNull(0),
                c.stringOrNull(1),
                c.stringOrNull(2),
                c.stringOrNull(3),
                c.stringOrNull(4),
                c.intOrNull(5),
                c.intOrNull(6),
                c.intOrNull(7),
                c.intOrNull(8),
            )?.let { list.add(it) }
        }
        // An empty provider result gives an empty list, not an error.
        return list
    }

    /**
     * Экземпляры событий из CalendarContract.Instances в окне [fromMs, toMs];
     * строки, которые отбрасывает [DeviceCalendarModel.instance], пропускаются.
     * Бросает [ProviderFailure] при недоступности системного хранилища.
     */
    fun instances(
        fromMs: Long,
        toMs: Long,
    ): List<DeviceEventInstance> {
        val list = ArrayList<DeviceEventInstance>()
        // Instances.query builds its own URI from the begin and end window, so it bypasses
        // readRows and repeats the same failure handling here. A thrown exception becomes
        // ProviderFailure with the cause attached.
        try {
            CalendarContract.Instances.query(context.contentResolver, INSTANCE_COLUMNS, fromMs, toMs)
        } catch (ex: Exception) {
            throw ProviderFailure(PROVIDER_MESSAGE, ex)
        }?.use { c ->
            while (c.moveToNext()) {
                // Indices 0 to 13 follow INSTANCE_COLUMNS; index 13 is the Events.DELETED flag.
                // The elvis after use only fires when the cursor was null, because use returns
                // Unit for a real cursor.
                DeviceCalendarModel
                    .instance(
                        c.longOrNull(0),
                        c.longOrNull(1),
                        c.longOrNull(2),
                        c.stringOrNull(3),
                        c.stringOrNull(4),
                        c.stringOrNull(5),
                        c.longOrNull(6),
                        c.longOrNull(7),
                        c.intOrNull(8),
                        c.stringOrNull(9),
                        c.intOrNull(10),
                        c.stringOrNull(11),
                        c.intOrNull(12),
                        c.intOrNull(13),
                    )?.let { list.add(it) }
            }
        } ?: throw ProviderFailure(PROVIDER_MESSAGE)
        // Rows the model rejects are simply missing here, so the list can be shorter than the
        // cursor.
        return list
    }

    /** Поля ОДНОГО события для редактора, или null, когда строки события нет.
     *  Строка без момента старта, как и недоступность системного хранилища,
     *  бросает [ProviderFailure]. */
    fun eventDetails(eventId: Long): DeviceEventDetails? {
        // found separates 'no row with this _id' from 'row whose columns are all NULL'. Each
        // variable is overwritten per row, so if several rows matched, the last one would win.
        var found = false
        var accessLevel: Int? = null
        var rrule: String? = null
        var originalId: Long? = null
        var availability: Int? = null
        var dtstart: Long? = null
        var dtend: Long? = null
        var duration: String? = null
        var allDay: Int? = null
        var eventTimezone: String? = null
        var syncId: String? = null
        var accountType: String? = null
        readRows(
            CalendarContract.Events.CONTENT_URI,
            arrayOf(
                CalendarContract.Events.ACCESS_LEVEL,
                CalendarContract.Events.RRULE,
                CalendarContract.Events.ORIGINAL_ID,
                CalendarContract.Events.AVAILABILITY,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.DURATION,
                CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.EVENT_TIMEZONE,
                CalendarContract.Events._SYNC_ID,
                CalendarContract.Events.ACCOUNT_TYPE,
            ),
            selection = "${CalendarContract.Events._ID} = ?",
            selectionArgs = arrayOf(eventId.toString()),
        ) { c ->
            found = true
            accessLevel = c.intOrNull(0)
            // Blank RRULE, DURATION and timezone strings are normalised to null, so later code
            // only has to test for null.
            rrule = c.stringOrNull(1)?.takeIf { it.isNotBlank() }
            originalId = c.longOrNull(2)
            availability = c.intOrNull(3)
            dtstart = c.longOrNull(4)
            dtend = c.longOrNull(5)
            duration = c.stringOrNull(6)?.takeIf { it.isNotBlank() }
            allDay = c.intOrNull(7)
            eventTimezone = c.stringOrNull(8)?.takeIf { it.isNotBlank() }
            // Sync id and account type are kept as read, without blank filtering, and passed on to
            // instanceEditOf.
            syncId = c.stringOrNull(9)
            accountType = c.stringOrNull(10)
        }
        // A missing event returns null, while an existing row with NULL DTSTART throws below,
        // because DeviceEventTime needs a non-null start.
        if (!found) return null
        val startMs = dtstart ?: throw ProviderFailure(PROVIDER_MESSAGE)
        // Reminders and attendees are fetched as separate queries here, after the event row, and
        // either can throw ProviderFailure too. allDay is true only for the value 1; NULL or any
        // other number gives false.
        return DeviceEventDetails(
            reminders = reminders(eventId),
            visibility = DeviceCalendarWriteModel.visibilityOf(accessLevel),
            rrule = rrule,
            seriesEventId = originalId,
            attendees = attendees(eventId),
            availabilityBusy = DeviceCalendarWriteModel.availabilityBusyOf(availability),
            time =
                DeviceEventTime(
                    dtStartMs = startMs,
                    dtEndMs = dtend,
                    duration = duration,
                    allDay = allDay == 1,
                    timezone = eventTimezone,
                ),
            instanceEdit =
                DeviceCalendarWriteModel.instanceEditOf(
                    rrule = rrule,
                    syncId = syncId,
                    accountType = accountType,
                    originalId = originalId,
                    // original_id указывает на основное событие серии.
                    master = originalId?.let { series(it) },
                ),
        )
    }

    /** Строка основного события серии, или null, если строки нет или она
     *  помечена удалённой. */
    fun series(masterId: Long): SeriesRef? {
        // Stays null when no row matches or the only matching row is skipped as deleted.
        var result: SeriesRef? = null
        readRows(
            CalendarContract.Events.CONTENT_URI,
            arrayOf(
                CalendarContract.Events.RRULE,
                CalendarContract.Events._SYNC_ID,
                CalendarContract.Events.ACCOUNT_TYPE,
                CalendarContract.Events.DELETED,
            ),
            selection = "${CalendarContract.Events._ID} = ?",
            selectionArgs = arrayOf(masterId.toString()),
        ) { c ->
            if (c.intOrNull(3) == 1) return@readRows
            // A blank master RRULE becomes null, the same as in eventDetails.
            val rrule = c.stringOrNull(0)?.takeIf { it.isNotBlank() }
            result = SeriesRef(rrule = rrule, syncId = c.stringOrNull(1), accountType = c.stringOrNull(2))
        }
        return result
    }

    /** Участники события с `_id` и непустым e-mail, со статусом и ролью. */
    fun attendees(eventId: Long): List<DeviceAttendee> {
        val list = ArrayList<DeviceAttendee>()
        readRows(
            CalendarContract.Attendees.CONTENT_URI,
            arrayOf(
                CalendarContract.Attendees._ID,
                CalendarContract.Attendees.ATTENDEE_EMAIL,
                CalendarContract.Attendees.ATTENDEE_STATUS,
                CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
            ),
            selection = "${CalendarContract.Attendees.EVENT_ID} = ?",
            selectionArgs = arrayOf(eventId.toString()),
        ) { c ->
            val id = c.longOrNull(0)
            // The e-mail is trimmed before the emptiness check, so '  ' becomes '' and the row is
            // skipped, as is any row with a NULL _id.
            val email = c.stringOrNull(1)?.trim()
            if (id != null && !email.isNullOrEmpty()) {
                list.add(
                    DeviceAttendee(
                        id = id,
                        email = email,
                        statusRaw = c.intOrNull(2),
                        relationshipRaw = c.intOrNull(3),
                    ),
                )
            }
        }
        // Order follows the provider's default order, since readRows passes no sort order.
        return list
    }

    /** Напоминания события; без метода берётся 1 (оповещение). */
    fun reminders(eventId: Long): List<DeviceReminder> {
        val list = ArrayList<DeviceReminder>()
        readRows(
            CalendarContract.Reminders.CONTENT_URI,
            arrayOf(
                CalendarContract.Reminders.MINUTES,
                CalendarContract.Reminders.METHOD,
            ),
            selection = "${CalendarContract.Reminders.EVENT_ID} = ?",
            selectionArgs = arrayOf(eventId.toString()),
        ) { c ->
            val minutes = c.intOrNull(0) ?: return@readRows
            list.add(DeviceReminder(minutes = minutes, methodRaw = c.intOrNull(1) ?: DeviceCalendarWriteModel.METHOD_ALERT))
        }
        return list
    }

    /** Системное хранилище календарей недоступно. */
    class ProviderFailure(
        message: String,
        cause: Throwable? = null,
    ) : Exception(message, cause)

    /**
     * Runs one query with the provider's default sort order and calls row once per cursor row. A
     * thrown exception and a null cursor both become ProviderFailure with PROVIDER_MESSAGE.
     */
    private fun readRows(
        uri: Uri,
        columns: Array<String>,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
        row: (Cursor) -> Unit,
    ) {
        val cursor =
            try {
                context.contentResolver.query(uri, columns, selection, selectionArgs, null)
            } catch (ex: Exception) {
                throw ProviderFailure(PROVIDER_MESSAGE, ex)
            } ?: throw ProviderFailure(PROVIDER_MESSAGE)
        /**
         * use closes the cursor even when the row callback throws.
         */
        cursor.use { c -> while (c.moveToNext()) row(c) }
    }

    /**
     * The isNull check comes first so a NULL column reads as null instead of whatever value
     * getString would return for it.
     */
    private fun Cursor.stringOrNull(columnIndex: Int): String? =
        if (isNull(columnIndex)) null else getString(columnIndex)

    /**
     * Without the isNull check, getLong could turn a NULL column into a number.
     */
    private fun Cursor.longOrNull(columnIndex: Int): Long? = if (isNull(columnIndex)) null else getLong(columnIndex)

    /**
     * Same rule as longOrNull: a NULL column gives null, not a number from getInt.
     */
    private fun Cursor.intOrNull(columnIndex: Int): Int? = if (isNull(columnIndex)) null else getInt(columnIndex)

    companion object {
        // This single message is used for every ProviderFailure thrown by this class.
        const val PROVIDER_MESSAGE =
            "Календари телефона не читаются: системное хранилище не ответило."

        // Positions in this array are the indices read in calendars(); adding or moving a column
        // means changing those reads too.
        val CALENDAR_COLUMNS =
            arrayOf(
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.Calendars.OWNER_ACCOUNT,
                CalendarContract.Calendars.CALENDAR_COLOR,
                CalendarContract.Calendars.VISIBLE,
                CalendarContract.Calendars.SYNC_EVENTS,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            )

        // Positions in this array are the indices read in instances(). The last entry is an Events
        // column, not an Instances one; it supplies the DELETED flag at index 13.
        val INSTANCE_COLUMNS =
            arrayOf(
                CalendarContract.Instances._ID,
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.CALENDAR_ID,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.EVENT_LOCATION,
                CalendarContract.Instances.DESCRIPTION,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.EVENT_TIMEZONE,
                CalendarContract.Instances.SELF_ATTENDEE_STATUS,
                CalendarContract.Instances.ORGANIZER,
                CalendarContract.Instances.STATUS,
                CalendarContract.Events.DELETED,
            )
    }
}
