package work.mysteady.app.widget

import androidx.compose.ui.graphics.Color
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The logic of the everything-to-do widget, kept pure. */
object MixedModel {
    /**
     * HH is the 24-hour clock padded to two digits, so a quarter past nine in the evening reads
     * "21:15" and just after nine in the morning reads "09:05".
     */
    private val CLOCK = DateTimeFormatter.ofPattern("HH:mm")

    /** How many of each kind there are. */
    data class Counts(val tasks: Int, val errands: Int, val notes: Int) {
        /** Each kind with its count, leaving out the kinds with none. */
        val parts: List<Pair<Kind, Int>>
            get() =
                listOf(
                    Kind.TASKS to tasks,
                    Kind.ERRANDS to errands,
                    Kind.NOTES to notes,
                ).filter { it.second > 0 }
    }

    enum class Kind { TASKS, ERRANDS, NOTES }

    /** The tasks not done, the open errands, and the notes among [entries]. */
    fun counts(entries: List<FeedEntry>): Counts =
        Counts(
            tasks = entries.count { it is FeedEntry.Task && it.item.status != TaskStatus.DONE },
            errands = entries.count { it is FeedEntry.Errand && it.item.status == ErrandStatus.OPEN },
            notes = entries.count { it is FeedEntry.Note },
        )

    /** How a due date reads next to today. */
    sealed class Due {
        data object Today : Due()

        data object Yesterday : Due()

        data object Tomorrow : Due()

        data class On(val date: LocalDate) : Due()
    }

    /**
     * Only one day either side of today gets a word. Two days back falls to On. LocalDate carries
     * the month and year edges.
     */
    fun due(
        dueDate: LocalDate,
        today: LocalDate,
    ): Due =
        when {
            dueDate == today -> Due.Today
            dueDate == today.minusDays(1) -> Due.Yesterday
            dueDate == today.plusDays(1) -> Due.Tomorrow
            else -> Due.On(dueDate)
        }

    /** "21:40" for a note's creation stamp, read in [zone].
     *  Empty when the stamp will not parse. */
    fun noteTime(
        createdAt: String,
        zone: ZoneId,
    ): String =
        try {
            // The instant is kept and only the wall clock moves. A stamp of 20:40+00:00 read in a
            // +01:00 zone gives "21:40". Any failure, not just a parse error, yields "".
            OffsetDateTime.parse(createdAt).atZoneSameInstant(zone).format(CLOCK)
        } catch (e: Exception) {
            ""
        }

    /** An opaque tone made from [top] laid over [bottom] at [alpha]. */
    fun blend(
        top: Color,
        alpha: Float,
        bottom: Color,
    ): Color =
        Color(
            red = top.red * alpha + bottom.red * (1 - alpha),
            green = top.green * alpha + bottom.green * (1 - alpha),
            blue = top.blue * alpha + bottom.blue * (1 - alpha),
            alpha = 1f,
        )

    /** The thin line of a card: the text colour fainted onto its own
     *  surface, so the outline follows whatever palette is in use. */
    fun outline(
        text: Color,
        surface: Color,
    ): Color = blend(text, 0.32f, surface)

    /** The quiet shade of an action: the text colour tucked into its
     *  own background. */
    fun fold(
        text: Color,
        background: Color,
    ): Color = blend(text, 0.22f, background)
}
