package work.mysteady.app.widget

import java.time.LocalDate

/** Zapsaná věc, bez úkolů pod ní. `label` může chybět. */
data class FeedNote(
    val id: String,
    val preview: String,
    val label: String?,
    val day: LocalDate,
    val orderInDay: Long,
    val createdAt: String,
    val onboarding: Boolean
)
