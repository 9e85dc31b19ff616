package work.mysteady.app.widget

import java.time.Instant
import java.time.LocalDate

/**
 * Práce tak, jak přišla z API.
 */
data class FeedErrand(
    val id: String,
    val title: String,
    val assignee: String,
    val status: ErrandStatus,
    val dueDate: LocalDate,
    val completedAt: Instant?,
    val orderInDay: Long,
    val createdAt: String
)
