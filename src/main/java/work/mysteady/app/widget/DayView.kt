package work.mysteady.app.widget

/**
 * One day's view model: its date label, count label and meeting rows.
 */
data class DayView(
    val dateLabel: String,
    val countLabel: String,
    val rows: List<MeetingRow>,
)
