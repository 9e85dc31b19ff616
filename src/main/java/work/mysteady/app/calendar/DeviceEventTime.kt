package work.mysteady.app.calendar

/**
 * The editable time fields of a native device event.
 *
 * @param dtStartMs [CalendarContract.Events.DTSTART].
 * @param dtEndMs [CalendarContract.Events.DTEND], or null when the event is duration-based.
 * @param duration [CalendarContract.Events.DURATION] (RFC 5545), or null when DTEND-based.
 * @param allDay [CalendarContract.Events.ALL_DAY].
 * @param timezone The event's own [CalendarContract.Events.EVENT_TIMEZONE], or null when floating.
 */
data class DeviceEventTime(
    val dtStartMs: Long,
    val dtEndMs: Long?,
    val duration: String?,
    val allDay: Boolean,
    val timezone: String?,
)
