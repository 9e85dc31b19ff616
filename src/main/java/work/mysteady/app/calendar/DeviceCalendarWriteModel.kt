package work.mysteady.app.calendar

import android.provider.CalendarContract
import kotlin.math.max

/**
 * The pure decisions behind device-calendar writes: the editability gate, the column maps, the
 * encodings and the instance-edit classification.
 *
 * Nothing here validates input: values are passed through trimmed or encoded, never rejected.
 * The one exception is all-day alignment, which is an encoding of the representation, not a
 * content rule.
 */
object DeviceCalendarWriteModel {

    const val RELATIONSHIP_ORGANIZER = 2

    const val AVAILABILITY_BUSY = 0
    const val AVAILABILITY_FREE = 1

    /** ACCESS_CONTRIBUTOR (500): enough to write events; anything below is read-only. */
    const val ACCESS_CONTRIBUTOR = 500
    const val METHOD_ALERT = 1

    /** Events.ACCESS_DEFAULT — the calendar applies its own visibility. */
    const val ACCESS_DEFAULT = 0

    /** Events.ACCESS_PRIVATE. */
    const val ACCESS_PRIVATE = 2

    /** Accounts.ACCOUNT_TYPE_LOCAL — no sync adapter. */
    const val ACCOUNT_TYPE_LOCAL = "LOCAL"

    const val UTC = "UTC"

    private const val DAY_MS = 86_400_000L

    private const val STATUS_ACCEPTED = 1
    private const val STATUS_DECLINED = 2
    private const val STATUS_TENTATIVE = 4

    /** The columns accepted on an exception row. */
    val EXCEPTION_ACCEPTED_COLUMNS: Set<String> = setOf(
        CalendarContract.Events.ORIGINAL_INSTANCE_TIME,
        CalendarContract.Events.DTSTART,
        CalendarContract.Events.DURATION,
        CalendarContract.Events.ALL_DAY,
        CalendarContract.Events.EVENT_TIMEZONE,
        CalendarContract.Events.TITLE,
        CalendarContract.Events.DESCRIPTION,
        CalendarContract.Events.EVENT_LOCATION,
        CalendarContract.Events.HAS_ATTENDEE_DATA,
        CalendarContract.Events.AVAILABILITY,
        CalendarContract.Events.ACCESS_LEVEL,
    )

    /**
     * May this calendar be written at all, and is this specific event the user's own?
     *
     * - [accessLevel] below [ACCESS_CONTRIBUTOR]: the whole calendar is read-only —
     *   [WriteGate.ReadonlyCalendar].
     * - [organizer] empty, or equal to [ownerAccount] (case-insensitive, trimmed): allowed.
     * - otherwise allowed only when [guestsCanModify] is `1`, else [WriteGate.NotOrganizer].
     */
    fun gate(
        accessLevel: Int,
        organizer: String?,
        ownerAccount: String?,
        guestsCanModify: Int?,
    ): WriteGate {
        if (!writable(accessLevel)) return WriteGate.ReadonlyCalendar
        val organizerAddress = organizer?.trim().orEmpty()
        // An event with no organizer is treated as the user's own.
        if (organizerAddress.isEmpty()) return WriteGate.Allowed
        // A null owner compares as empty, which never equals the non-empty organizer here.
        if (organizerAddress.equals(ownerAccount?.trim().orEmpty(), ignoreCase = true)) {
            return WriteGate.Allowed
        }
        // A null guestsCanModify counts as not allowed.
        return if (guestsCanModify == 1) WriteGate.Allowed else WriteGate.NotOrganizer
    }

    /**
     * The events-table row a draft becomes: all-day epochs aligned to UTC midnight, a series
     * stored as a duration with no end, blank free text cleared and every value trimmed. The
     * timezone is stored as given for a timed event; an all-day event is UTC.
     */
    fun row(draft: DeviceEventDraft): DeviceEventRow {
        val start = if (draft.allDay) floorToUtcDay(draft.beginMs) else draft.beginMs
        // A timed end before its start is pulled up to the start, so a reversed span is stored as
        // zero length rather than negative.
        val end = if (draft.allDay) ceilToUtcDay(draft.endMs, start) else max(draft.endMs, start)
        // A blank rule counts as no series, and the trimmed rule below is stored as null.
        val series = !draft.rrule.isNullOrBlank()
        return DeviceEventRow(
            calendarId = draft.calendarId,
            title = draft.title.trim(),
            description = draft.description?.trim()?.ifEmpty { null },
            location = draft.location?.trim()?.ifEmpty { null },
            dtStart = start,
            dtEnd = if (series) null else end,
            duration = if (series) duration(start, end, draft.allDay) else null,
            allDay = draft.allDay,
            timezone = if (draft.allDay) UTC else draft.timezone,
            rrule = draft.rrule?.trim()?.ifEmpty { null },
            availabilityBusy = draft.availabilityBusy,
            visibility = draft.visibility,
        )
    }

    /**
     * The RFC 5545 duration of a span. An all-day span is whole days and never zero; a timed
     * span is whole seconds, never less than one.
     */
    fun duration(startMs: Long, endMs: Long, allDay: Boolean): String {
        // A negative span counts as zero. All-day rounds up, so 90_000_000 ms gives "P2D" and 0
        // gives "P1D". Timed truncates, so 1_500 ms gives "PT1S" and 0 also gives "PT1S".
        val span = max(endMs - startMs, 0L)
        return if (allDay) {
            "P${max((span + DAY_MS - 1) / DAY_MS, 1L)}D"
        } else {
            "PT${max(span / 1000L, 1L)}S"
        }
    }

    /**
     * An all-day anchor is UTC midnight. [floorToUtcDay] rounds a begin down; [ceilToUtcDay]
     * rounds an end up to the next midnight and never ends less than one day after `startMs`.
     */
    fun floorToUtcDay(ms: Long): Long = Math.floorDiv(ms, DAY_MS) * DAY_MS

    fun ceilToUtcDay(ms: Long, startMs: Long): Long {
        // floorDiv rounds toward negative infinity, so epochs before 1970 still floor to the
        // earlier midnight. For example, -1 becomes -86_400_000, where plain division would give
        // 0.
        val floored = Math.floorDiv(ms, DAY_MS) * DAY_MS
        // An exact midnight is kept and anything later rounds up, so 1.5 days in ms becomes
        // 172_800_000. The max then forces at least one day, so a begin and end both at 0 end at
        // 86_400_000.
        val ceiled = if (floored == ms) floored else floored + DAY_MS
        return max(ceiled, startMs + DAY_MS)
    }

    /**
     * Trimmed, de-blanked, de-duplicated case-insensitively. The first spelling of each address
     * is kept, trimmed.
     */
    fun attendees(raw: List<String>): List<String> {
        val seen = LinkedHashMap<String, String>()
        raw.forEach { value ->
            val email = value.trim()
            // The key is lowercased, and putIfAbsent keeps the first spelling. The map's insertion
            // order keeps first-seen order.
            if (email.isNotEmpty()) seen.putIfAbsent(email.lowercase(), email)
        }
        return seen.values.toList()
    }

    /** Private maps to [ACCESS_PRIVATE], default to [ACCESS_DEFAULT]; no visibility stays null. */
    fun accessLevel(visibility: EventVisibility?): Int? = when (visibility) {
        null -> null
        EventVisibility.PRIVATE -> ACCESS_PRIVATE
        EventVisibility.DEFAULT -> ACCESS_DEFAULT
    }

    /**
     * Every level except private, including null, reads as DEFAULT, so other stored levels come
     * back as DEFAULT.
     */
    fun visibilityOf(accessLevel: Int?): EventVisibility =
        if (accessLevel == ACCESS_PRIVATE) EventVisibility.PRIVATE else EventVisibility.DEFAULT

    /** Classifies a master series for the instance editor. */
    fun instanceEdit(
        rrule: String?,
        syncId: String?,
        accountType: String?,
    ): InstanceEdit = when {
        rrule.isNullOrBlank() -> InstanceEdit.NOT_SERIES
        // The rule is checked first. A series with a sync id is editable whatever its account
        // type, and LOCAL applies only when there is no sync id.
        !syncId.isNullOrBlank() -> InstanceEdit.ALLOWED
        accountType == ACCOUNT_TYPE_LOCAL -> InstanceEdit.LOCAL
        else -> InstanceEdit.UNSYNCED
    }

    /**
     * The classification of a concrete row:
     * - not an exception → the row's own classification ([instanceEdit]);
     * - an exception whose master cannot be resolved → [InstanceEdit.NOT_SERIES];
     * - otherwise the master's classification.
     */
    fun instanceEditOf(
        rrule: String?,
        syncId: String?,
        accountType: String?,
        originalId: Long?,
        master: SeriesRef?,
    ): InstanceEdit =
        if (originalId == null) {
            instanceEdit(rrule, syncId, accountType)
        } else {
            val resolved = master?.let { instanceEdit(it.rrule, it.syncId, it.accountType) }
            // A master whose own rule is blank also yields NOT_SERIES through instanceEdit.
            resolved ?: InstanceEdit.NOT_SERIES
        }

    /**
     * The columns an UPDATE sends for a concrete row: its start and end with `duration` cleared,
     * plus the editable fields. Booleans and enums are written as their CalendarContract ints.
     */
    fun exceptionEditColumns(row: DeviceEventRow): Map<String, Any?> = LinkedHashMap<String, Any?>().apply {
        put(CalendarContract.Events.DTSTART, row.dtStart)
        put(CalendarContract.Events.DTEND, row.dtEnd)
        // The row is stored by its end here, so any duration already on the row is cleared in the
        // same update.
        put(CalendarContract.Events.DURATION, null)
        put(CalendarContract.Events.ALL_DAY, if (row.allDay) 1 else 0)
        put(CalendarContract.Events.EVENT_TIMEZONE, row.timezone)
        put(CalendarContract.Events.TITLE, row.title)
        put(CalendarContract.Events.DESCRIPTION, row.description)
        put(CalendarContract.Events.EVENT_LOCATION, row.location)
        // This is always set to 1, whatever the attendee list holds.
        put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1)
        // Written only when known, and true maps to busy (0). When it is null the column is left
        // out and the stored value is untouched.
        row.availabilityBusy?.let { put(CalendarContract.Events.AVAILABILITY, if (it) AVAILABILITY_BUSY else AVAILABILITY_FREE) }
        // Left out when no visibility is chosen, so the stored access level is kept.
        accessLevel(row.visibility)?.let { put(CalendarContract.Events.ACCESS_LEVEL, it) }
    }

    /**
     * The column map for a standalone exception: the original instance slot, its start, the
     * row's own `duration` (computed from its end when it has none), and the editable fields.
     */
    fun exceptionColumns(row: DeviceEventRow, originalInstanceTime: Long): Map<String, Any?> = LinkedHashMap<String, Any?>().apply {
        put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, originalInstanceTime)
        put(CalendarContract.Events.DTSTART, row.dtStart)
        // With neither a duration nor an end, the span is zero, so this writes the minimum: P1D
        // all-day, PT1S timed.
        put(CalendarContract.Events.DURATION, row.duration ?: duration(row.dtStart, row.dtEnd ?: row.dtStart, row.allDay))
        put(CalendarContract.Events.ALL_DAY, if (row.allDay) 1 else 0)
        put(CalendarContract.Events.EVENT_TIMEZONE, row.timezone)
        put(CalendarContract.Events.TITLE, row.title)
        put(CalendarContract.Events.DESCRIPTION, row.description)
        put(CalendarContract.Events.EVENT_LOCATION, row.location)
        put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1)
        row.availabilityBusy?.let { put(CalendarContract.Events.AVAILABILITY, if (it) AVAILABILITY_BUSY else AVAILABILITY_FREE) }
        accessLevel(row.visibility)?.let { put(CalendarContract.Events.ACCESS_LEVEL, it) }
    }

    /** The read direction of the availability flag: anything but busy or free is unknown (null). */
    fun availabilityBusyOf(raw: Int?): Boolean? = when (raw) {
        AVAILABILITY_BUSY -> true
        AVAILABILITY_FREE -> false
        else -> null
    }

    /**
     * Any unknown or null status reads as NEEDS_ACTION.
     */
    fun replyOf(statusRaw: Int?): AttendeeReply = when (statusRaw) {
        STATUS_ACCEPTED -> AttendeeReply.ACCEPTED
        STATUS_DECLINED -> AttendeeReply.DECLINED
        STATUS_TENTATIVE -> AttendeeReply.TENTATIVE
        else -> AttendeeReply.NEEDS_ACTION
    }

    fun isOrganizer(relationshipRaw: Int?): Boolean = relationshipRaw == RELATIONSHIP_ORGANIZER

    /**
     * The attendee differential: ids to delete, and addresses to add. The organizer row is never
     * in the delete set. Case-insensitive, stored address preserved.
     */
    fun attendeeChange(
        existing: List<DeviceAttendee>,
        wantedRaw: List<String>,
    ): AttendeeChange {
        val wanted = attendees(wantedRaw)
        val wantedKeys = wanted.mapTo(HashSet()) { it.lowercase() }
        // Stored addresses are trimmed and lowercased the same way, so spacing or case differences
        // do not delete and re-add an attendee.
        val existingKeys = existing.mapTo(HashSet()) { it.email.trim().lowercase() }
        return AttendeeChange(
            existing
                .filterNot { isOrganizer(it.relationshipRaw) || it.email.trim().lowercase() in wantedKeys }
                .map { it.id },
            wanted.filter { it.lowercase() !in existingKeys },
        )
    }

    /** Non-negative, deduplicated, in first-seen order. */
    fun reminders(raw: List<Int>): List<Int> = raw
        .map { max(it, 0) }
        .toSet()
        .toList()

    /**
     * What the reminders phase does for one targeted event.
     *
     * - [wanted] absent → null: leave every reminder as found, without calling [existing].
     * - [wanted] present → it is the whole set; zero reminders is a real choice.
     */
    fun reminderPlan(
        wanted: List<Int>?,
        existing: () -> List<DeviceReminder>,
    ): List<DeviceReminder>? = wanted?.let { carryMethods(it, existing()) }

    /**
     * Keeps each minute count's method where the event already had it. New minute counts get
     * [METHOD_ALERT]. The first duplicate wins.
     */
    fun carryMethods(
        wanted: List<Int>,
        existing: List<DeviceReminder>,
    ): List<DeviceReminder> {
        val methods = HashMap<Int, Int>()
        // When several existing reminders share a minute count, the first one's method is kept.
        existing.forEach { methods.putIfAbsent(it.minutes, it.methodRaw) }
        return reminders(wanted).map { DeviceReminder(it, methods[it] ?: METHOD_ALERT) }
    }

    /** Contributor access or above may write events. */
    fun writable(accessLevel: Int): Boolean = accessLevel >= ACCESS_CONTRIBUTOR

}
