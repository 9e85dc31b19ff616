package work.mysteady.app.calendar

/** Attendee row (id, email, raw status and relationship codes). */
data class DeviceAttendee(
    val id: Long,
    val email: String,
    val statusRaw: Int?,
    val relationshipRaw: Int?,
)
