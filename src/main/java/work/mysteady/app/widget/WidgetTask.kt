package work.mysteady.app.widget

import java.time.Instant
import java.time.LocalDate

/**
 * One task row of the widget. [shown] is the displayed status, [confirmed]
 * the last server-confirmed one.
 */
data class WidgetTask(
    val id: String,
    val title: String,
    val shown: TaskStatus,
    val confirmed: TaskStatus,
    val version: Int,
    val deadlineDate: LocalDate?,
    val deadlineTime: String?,
    val reminderAt: Instant?,
    val pending: Int = 0,
    val pendingSince: Instant? = null,
    val rank: Int = 0,
    val heldAt: Instant? = null,
    /** Held on-screen position within the day. */
    val slot: Int = 0,
    /** Manual position within the day. */
    val orderInDay: Long = 0,
    /** Creation timestamp. */
    val createdAt: String = "",
)
