package work.mysteady.app.widget

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId

/**
 * Sample content for the widget picker previews.
 */
object WidgetPreviewData {

    const val W1_WIDTH = 330f
    const val W1_HEIGHT = 170f
    const val EVERYTHING_HEIGHT = 400f

    /** A fixed month for calendar-style previews, independent of the current date. */
    val LAYOUT_MONTH: YearMonth = YearMonth.of(2026, 6)

    /** The localized strings shown in the previews, supplied by the caller. */
    data class Texts(
        val meetings: List<String>,
        val tasks: List<String>,
        val errand: String,
        val errandAssignee: String,
        val note: String,
    )

    // Start and end times of the sample meetings.
    private val MEETING_TIMES: List<Pair<LocalTime, LocalTime>> = listOf(
        LocalTime.of(10, 0) to LocalTime.of(10, 30),
        LocalTime.of(13, 0) to LocalTime.of(14, 0),
        LocalTime.of(16, 0) to LocalTime.of(17, 0),
    )

    /** The time of day the sample note is created at. */
    private val NOTE_TIME = LocalTime.of(9, 0)

    /** The preview's "now": the start of [today] in [zone]. */
    fun now(today: LocalDate, zone: ZoneId): Instant = today.atStartOfDay(zone).toInstant()

    /** Sample meetings on [today], one per title in [Texts.meetings] (at most three). */
    fun meetings(texts: Texts, today: LocalDate, zone: ZoneId): List<EventItem> = MEETING_TIMES
        .zip(texts.meetings).mapIndexed { i, (times, title) ->
            val (start, end) = times
            // zip stops at the shorter list, so fewer than three titles give fewer meetings and
            // titles past the third are dropped; ids count from 1.
            EventItem(
                id = "preview-meeting-${i + 1}",
                title = title,
                location = null,
                startsAt = today.atTime(start).atZone(zone).toInstant(),
                endsAt = today.atTime(end).atZone(zone).toInstant(),
                allDay = false,
            )
        }

    /** Three sample tasks: two to do (the second due today) and one done. */
    fun tasks(texts: Texts, today: LocalDate, zone: ZoneId): TaskSnapshot {
        // Destructuring reads the first three titles: fewer than three throws
        // IndexOutOfBoundsException, and any extra titles are ignored.
        val (todo, dueToday, done) = texts.tasks
        // The snapshot's now is the start of today in zone, the same instant the mixed feed is
        // arranged with.
        return TaskSnapshot(
            day = today,
            fetchedAt = now(today, zone),
            tasks = listOf(
                task(1, todo, TaskStatus.TODO),
                task(2, dueToday, TaskStatus.TODO, deadline = today),
                task(3, done, TaskStatus.DONE),
            ),
        )
    }

    /** The sample task snapshot keeping only the tasks shown as to do. */
    fun mixedTasks(texts: Texts, today: LocalDate, zone: ZoneId): TaskSnapshot {
        // Filtering on the shown status drops the done task, leaving the two to-do tasks, the
        // second one due today.
        val all = tasks(texts, today, zone)
        return all.copy(tasks = all.tasks.filter { it.shown == TaskStatus.TODO })
    }

    /** The sample tasks, errand and note, ordered by [FeedArrangement]. */
    fun mixedEntries(texts: Texts, today: LocalDate, zone: ZoneId): List<FeedEntry> =
        FeedArrangement.arranged(mixedTasks(texts, today, zone).tasks, errands(texts, today), notes(texts, today, zone), today, zone, now(today, zone))

    /** One open sample errand due today. */
    fun errands(texts: Texts, today: LocalDate): List<FeedErrand> = listOf(
        FeedErrand(
            id = "preview-errand",
            title = texts.errand,
            assignee = texts.errandAssignee,
            status = ErrandStatus.OPEN,
            dueDate = today,
            completedAt = null,
            orderInDay = 3L,
            createdAt = CREATED,
        ),
    )

    /** One sample note dated today, created at [NOTE_TIME]. */
    fun notes(texts: Texts, today: LocalDate, zone: ZoneId): List<FeedNote> = listOf(
        FeedNote(
            id = "preview-note",
            preview = texts.note,
            label = null,
            day = today,
            orderInDay = 4L,
            createdAt = today.atTime(NOTE_TIME).atZone(zone).toOffsetDateTime().toString(),
            onboarding = false,
        ),
    )

    /** Builds a sample task whose shown and stored status are both [status]. */
    private fun task(number: Int, title: String, status: TaskStatus, deadline: LocalDate? = null) = WidgetTask(
        id = "preview-task-$number",
        title = title,
        shown = status,
        confirmed = status,
        version = 1,
        deadlineDate = deadline,
        deadlineTime = null,
        reminderAt = null,
        pending = 0,
        rank = number,
        pendingSince = null,
    )

    /** Fixed creation timestamp of the sample errand. */
    private const val CREATED = "2026-01-01T00:00:00.000Z"
}
