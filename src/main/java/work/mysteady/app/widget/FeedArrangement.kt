package work.mysteady.app.widget

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * The mixed widget's arrangement join: base order first, then, while
 * [TasksModel.holdActive] says so, held tasks are moved to their slots.
 */
object FeedArrangement {
    /** Build one of [DayFeed]'s task items from a widget task. */
    private fun item(task: WidgetTask, day: LocalDate): TaskItem =
        TaskItem(
            task.id,
            task.title,
            day,
            status = task.shown,
            orderInDay = task.orderInDay,
            createdAt = task.createdAt,
            version = task.version,
        )

    fun arranged(
        tasks: List<WidgetTask>,
        errands: List<FeedErrand>,
        notes: List<FeedNote>,
        day: LocalDate,
        zone: ZoneId,
        now: Instant,
    ): List<FeedEntry> {
        val base = DayFeed.visible(tasks.map { item(it, day) }, errands, notes, day, zone)
        if (!TasksModel.holdActive(tasks, now)) return base
        // Inserting in ascending slot order lets each slot name a final position, because later
        // inserts land after earlier ones.
        val held = tasks.filter { it.heldAt != null }.sortedBy { it.slot }
        val heldIds = held.map { it.id }.toSet()
        val rest = base.filterNot { it is FeedEntry.Task && it.id in heldIds }.toMutableList()
        for (task in held) {
            // A held task that the base order does not show stays hidden.
            val entry = base.firstOrNull { it is FeedEntry.Task && it.id == task.id } ?: continue
            // The slot is clamped to the current list. For example, slot 5 with 3 remaining
            // entries appends at index 3, and a negative slot goes to the front.
            rest.add(task.slot.coerceIn(0, rest.size), entry)
        }
        return rest
    }
}
