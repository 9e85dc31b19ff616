package work.mysteady.app.calendar

/**
 * An existing concrete device-calendar event, loaded fully-typed for the editor.
 */
data class DeviceEventDetails(
    val reminders: List<DeviceReminder>,
    val visibility: EventVisibility,
    /** The recurrence rule, null when the event is not a series. */
    val rrule: String?,
    /** The master's `_ID` for a concrete exception, null otherwise. */
    val seriesEventId: Long?,
    val attendees: List<DeviceAttendee>,
    /** null when the availability is unknown. */
    val availabilityBusy: Boolean?,
    val time: DeviceEventTime,
    val instanceEdit: InstanceEdit,
)
