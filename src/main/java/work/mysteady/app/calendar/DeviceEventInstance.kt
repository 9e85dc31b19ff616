/*
 * Immutable value for one event occurrence; its ids are Strings rather than Longs, and timezone,
 * attendee status and organizer may be null.
 */
package work.mysteady.app.calendar

data class DeviceEventInstance(
    val instanceId: String,
    val eventId: String,
    val calendarId: String,
    val title: String,
    val location: String?,
    val description: String?,
    val beginMs: Long,
    val endMs: Long,
    val allDay: Boolean,
    val timezone: String?,
    val selfAttendeeStatus: Int?,
    val organizer: String?,
    val status: String,
)
