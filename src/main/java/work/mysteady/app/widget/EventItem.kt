/*
 * One calendar event row, from the server or a device calendar.
 */
package work.mysteady.app.widget

import java.time.Instant

/**
 * Ids starting with "device:" mark rows that replaceDevice swaps out.
 */
data class EventItem(
    val id: String,
    val title: String,
    val location: String?,
    val startsAt: Instant,
    val endsAt: Instant,
    val allDay: Boolean,
)
