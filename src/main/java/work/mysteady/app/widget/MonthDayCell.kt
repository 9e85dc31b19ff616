package work.mysteady.app.widget

import androidx.compose.runtime.Composable
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

/** One day of the month grid; a null day is empty padding outside the month. */
class MonthDayCell(
    private val dayNumber: Int?,
    private val colors: WidgetColors,
    private val today: LocalDate,
    private val month: YearMonth,
    private val dots: Set<Int>,
) {

    @Composable
    operator fun invoke() {
        // A null day renders nothing, leaving the grid box empty.
        dayNumber?.let { day ->
            DayCell(
                colors = colors,
                day = day,
                isToday = day == today.dayOfMonth,
                sunday = month.atDay(day).dayOfWeek == DayOfWeek.SUNDAY,
                dot = day in dots,
            )
        }
    }
}
