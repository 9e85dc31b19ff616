/*
 * Lays out one week of the month grid. Each entry of week becomes a Box with equal weight and a
 * fixed rowHeight, and a PickMonthDayCell draws into that Box using the shared month, date and
 * colour state.
 */
package work.mysteady.app.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Box
import androidx.glance.layout.RowScope
import androidx.glance.layout.height
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

/** 1 週 Row の中身。各日を均等幅・rowHeight の Box に並べる。 */
internal class PickMonthWeekRow(
    private val week: List<Int?>,
    private val rowHeight: Dp,
    private val month: YearMonth,
    private val spoken: DateTimeFormatter,
    private val today: LocalDate,
    private val picked: LocalDate,
    private val colors: WidgetColors,
    private val dots: Set<Int>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: RowScope) = with(scope) {
        // A null entry still gets its Box, so days outside the month keep the columns aligned.
        week.forEach { dayNumber ->
            Box(modifier = GlanceModifier.defaultWeight().height(rowHeight)) {
                // A new cell object is built and invoked on every composition, and it holds no
                // state of its own.
                PickMonthDayCell(
                    dayNumber = dayNumber,
                    month = month,
                    spoken = spoken,
                    today = today,
                    picked = picked,
                    colors = colors,
                    dots = dots,
                    context = context,
                )()
            }
        }
    }
}
