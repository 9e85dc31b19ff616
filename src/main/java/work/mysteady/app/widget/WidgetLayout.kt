package work.mysteady.app.widget

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

/**
 * Pure layout geometry and arrangement selection for the widgets, kept free of
 * Android types: month math, row sizing, rail grouping and the arrangement
 * chosen for a given size (in dp).
 */
object WidgetLayout {

    /** Month-view weekday letters band. */
    const val MONTH_WEEKDAYS_HEIGHT = 16f

    /** One month grid row. */
    const val MONTH_ROW_HEIGHT = 22f

    /** The month view's title band. */
    const val MONTH_TITLE_HEIGHT = 18f

    /** One row of the month-pick view. */
    const val MONTH_PICK_ROW_HEIGHT = 32f

    /** Overhang of the month-pick view (dp). */
    const val MONTH_PICK_OVERHANG = 4f

    private const val STACK_MIN_HEIGHT = 360f
    private const val NARROW_STACK_MIN_HEIGHT = 330f
    private const val COLUMNS_MIN_WIDTH = 300f
    private const val COUNT_MIN_WIDTH = 330f
    private const val TOMORROW_MIN_HEIGHT = 250f

    /** Lowest height at which the rail is grouped. */
    val RAIL_GROUP_MIN_HEIGHT = maxOf(14f, REPORTED_HEIGHT_SURPLUS) + 216f

    /** Extra height added on top of the reported one; currently none. */
    const val REPORTED_HEIGHT_SURPLUS = 0f

    /** True on heights where the rail is grouped. */
    fun railGrouped(height: Float): Boolean = height >= RAIL_GROUP_MIN_HEIGHT

    /** Blank cells before the 1st when weeks start on [first]. */
    fun leadingBlanks(month: YearMonth, first: DayOfWeek): Int =
        (month.atDay(1).dayOfWeek.value - first.value + 7) % 7

    /** Rows the month grid occupies, dates plus their leading blanks. */
    fun monthRows(month: YearMonth, first: DayOfWeek): Int {
        // This is ceiling division by 7. For example, 2 blanks + 31 days = 33 cells gives (33 + 6)
        // / 7 = 5 rows.
        val cells = leadingBlanks(month, first) + month.lengthOfMonth()
        return (cells + 6) / 7
    }

    /**
     * Height of the everything layout's top section: the month grid rows plus a
     * fixed 34dp, never below [EVERYTHING_TOP_HEIGHT].
     */
    fun everythingTopHeight(month: YearMonth, first: DayOfWeek): Float =
        maxOf(EVERYTHING_TOP_HEIGHT, 34f + monthRows(month, first) * MONTH_ROW_HEIGHT)

    /** Minimum height of the everything layout's top section. */
    private const val EVERYTHING_TOP_HEIGHT = 158f

    /** Chooses the arrangement and the optional parts shown for a widget size in dp. */
    fun choose(width: Float, height: Float): LayoutChoice {
        // Width is tested first. Wide widgets stack from 360 high, narrow ones from 330, and
        // narrow ones below that drop the month view.
        return when {
            width >= COLUMNS_MIN_WIDTH ->
                if (height >= STACK_MIN_HEIGHT) Arrangement.STACK
                else Arrangement.COLUMNS
            height >= NARROW_STACK_MIN_HEIGHT -> Arrangement.STACK
            else -> Arrangement.NO_MONTH
        }.let {
            LayoutChoice(
                arrangement = it,
                showCount = width >= COUNT_MIN_WIDTH,
                showTomorrow = height >= TOMORROW_MIN_HEIGHT,
                railGrouped = railGrouped(height),
                pickDay = it == Arrangement.STACK && width >= COLUMNS_MIN_WIDTH,
            )
        }
    }

    /**
     * Fetch window around [today]: from the day before the first of the month to
     * the day after the later of the month's end and tomorrow.
     */
    fun fetchWindow(today: LocalDate): Pair<LocalDate, LocalDate> {
        // On a month's last day, tomorrow falls in the next month, so the window ends two days
        // past the month's end instead of one.
        val month = YearMonth.from(today)
        val monthEnd = month.atEndOfMonth()
        val upper = maxOf(monthEnd, today.plusDays(1))
        return month.atDay(1).minusDays(1) to upper.plusDays(1)
    }
}
