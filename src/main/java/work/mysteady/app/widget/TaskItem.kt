/*
 * Holds one task's fields as an immutable value.
 */
package work.mysteady.app.widget

import java.time.Instant
import java.time.LocalDate

/**
 * The deadline, reminder and onboarding fields have defaults, so callers may leave them out.
 */
data class TaskItem(
    val id: String,
    val title: String,
    val day: LocalDate,
    val status: TaskStatus,
    val orderInDay: Long,
    val createdAt: String,
    val version: Int,
    val deadlineDate: LocalDate? = null,
    val deadlineTime: String? = null,
    val reminderAt: Instant? = null,
    val onboarding: Boolean = false,
)
