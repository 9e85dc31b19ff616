/*
 * Lays out one week as equal-width, centered boxes, each holding a MonthDayCell that shares the
 * month, today and the dot set.
 */
package work.mysteady.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.RowScope
import androidx.glance.layout.height
import java.time.LocalDate
import java.time.YearMonth

/** One week row of the month grid; the caller sets the row height. */
class MonthWeekRow(
    private val week: List<Int?>,
    private val rowHeight: Dp,
    private val colors: WidgetColors,
    private val today: LocalDate,
    private val month: YearMonth,
    private val dots: Set<Int>,
) {

    /**
     * This is declared on RowScope so defaultWeight is available, which means it must be called
     * inside a Row.
     */
    @Composable
    operator fun RowScope.invoke() {
        // Null entries still get a weighted box, so padding days keep their share of the width but
        // draw nothing.
        week.forEach { dayNumber ->
            Box(
                modifier = GlanceModifier.defaultWeight().height(rowHeight),
                contentAlignment = Alignment.Center,
            ) {
                MonthDayCell(dayNumber, colors, today, month, dots)()
            }
        }
    }
}
