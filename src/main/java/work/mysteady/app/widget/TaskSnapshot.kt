/*
 * Groups one day's widget tasks with the time they were fetched.
 */
package work.mysteady.app.widget

import java.time.Instant
import java.time.LocalDate

/**
 * Failure and transfer default to null and overdue to zero.
 */
data class TaskSnapshot(
    val day: LocalDate,
    val fetchedAt: Instant,
    val tasks: List<WidgetTask>,
    val failure: TaskFailure? = null,
    val overdue: Int = 0,
    val transfer: TransferState? = null,
)
