/*
 * Immutable value for one event to create, with begin and end in milliseconds, a required
 * timezone, and nullable optional settings.
 */
package work.mysteady.app.calendar

data class DeviceEventDraft(
    val calendarId: Long,
    val title: String,
    val description: String?,
    val location: String?,
    val beginMs: Long,
    val endMs: Long,
    val allDay: Boolean,
    val timezone: String,
    val rrule: String?,
    val availabilityBusy: Boolean?,
    val attendees: List<String>,
    val reminderMinutes: List<Int>?,
    val visibility: EventVisibility?,
)
