package work.mysteady.app.widget

import java.util.Locale

/**
 * Localized words and phrases used in widget text.
 */
data class WidgetWords(
    val locale: Locale,
    val allDay: String,
    val allDayCount: (Int) -> String,
    val untilDate: (String) -> String,
    val untilTime: (String) -> String,
    val untilMidnight: String,
    val rangeMidnight: String,
    val meetingCount: (Int) -> String,
)
