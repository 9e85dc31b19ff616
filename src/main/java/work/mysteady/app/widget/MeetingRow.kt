package work.mysteady.app.widget

/** Строка списка встреч, уже приведённая к тексту. */
data class MeetingRow(
    val id: String,
    val time: String,
    val title: String,
    val sub: String?,
    val nearest: Boolean,
    val allDay: Boolean = false,
    val range: Boolean = false,
)
