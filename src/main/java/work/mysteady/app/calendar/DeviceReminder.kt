package work.mysteady.app.calendar

/**
 * One reminder: the minutes offset before the start and the method.
 *
 * @param minutes Minutes before the event's start.
 * @param methodRaw A [CalendarContract.Reminders] METHOD_* value.
 */
data class DeviceReminder(
    val minutes: Int,
    val methodRaw: Int,
)
