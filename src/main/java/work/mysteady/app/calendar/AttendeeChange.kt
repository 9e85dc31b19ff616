package work.mysteady.app.calendar

/** Device attendee list changes: rows to remove and emails to add. */
data class AttendeeChange(
    val removeIds: List<Long>,
    val add: List<String>,
)
