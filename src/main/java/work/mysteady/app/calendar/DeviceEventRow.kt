/*
 * Immutable value for one stored event; its end is a nullable dtEnd beside an optional duration
 * string, while timezone is required.
 */
package work.mysteady.app.calendar

data class DeviceEventRow(
    val calendarId: Long,
    val title: String,
    val description: String?,
    val location: String?,
    val dtStart: Long,
    val dtEnd: Long?,
    val duration: String?,
    val allDay: Boolean,
    val timezone: String,
    val rrule: String?,
    val availabilityBusy: Boolean?,
    val visibility: EventVisibility?,
)
