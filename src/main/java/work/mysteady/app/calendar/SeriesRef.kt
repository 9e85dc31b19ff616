package work.mysteady.app.calendar

/**
 * The recurring series an instance belongs to.
 *
 * @param rrule The series' recurrence rule, or null for a single event.
 * @param syncId The series' sync id, or null.
 * @param accountType The series' account type, or null.
 */
data class SeriesRef(
    val rrule: String?,
    val syncId: String?,
    val accountType: String?,
)
