package work.mysteady.app.widget

import java.time.Instant
import java.time.LocalDate

/**
 * Слепок ленты дня, который сохраняется в файл и читается виджетом.
 */
data class FeedSnapshot(
    val day: LocalDate,
    val fetchedAt: Instant,
    val errands: List<FeedErrand>,
    val notes: List<FeedNote>,
)
