package work.mysteady.app.widget

import java.time.LocalDate
import java.time.ZoneId

internal object DayFeed {
    /**
     * A closed errand with a completion time belongs to the day it was completed;
     * otherwise to its due date.
     */
    fun errandDay(
        errand: FeedErrand,
        zone: ZoneId,
    ): LocalDate {
        val completedAt = errand.completedAt
        return if (errand.status != ErrandStatus.OPEN && completedAt != null) {
            completedAt.atZone(zone).toLocalDate()
        } else {
            errand.dueDate
        }
    }

    fun build(
        tasks: List<TaskItem>,
        errands: List<FeedErrand>,
        notes: List<FeedNote>,
        day: LocalDate,
        zone: ZoneId,
    ): List<FeedEntry> {
        val entries =
            tasks.filter { it.day == day }.map<TaskItem, FeedEntry> { FeedEntry.Task(it) } +
                errands.filter { errandDay(it, zone) == day }.map<FeedErrand, FeedEntry> { FeedEntry.Errand(it) } +
                notes.filter { it.day == day }.map<FeedNote, FeedEntry> { FeedEntry.Note(it) }

        return entries
            .sortedWith(compareBy<FeedEntry> { it.order }.thenBy { it.createdAt }.thenBy { it.id })
            // Pinned entries go last; each group keeps its sorted order.
            .partition { !it.pinned }
            .let { (loose, pinned) -> loose + pinned }
    }

    fun visible(
        tasks: List<TaskItem>,
        errands: List<FeedErrand>,
        notes: List<FeedNote>,
        day: LocalDate,
        zone: ZoneId,
    ): List<FeedEntry> = build(tasks, errands, notes, day, zone).filterNot { it.onboarding }

    /**
     * The first non-blank piece of a note, trimmed, and cut to [limit] characters
     * when one is given. Blank pieces are skipped.
     */
    fun notePreview(
        body: String,
        limit: Int? = null,
    ): String {
        val first = body.split(*charArrayOf()).map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: return ""
        if (limit == null || first.length <= limit) return first
        return first.take(limit - 1).trimEnd() + ""
    }
}
