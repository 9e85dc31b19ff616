/*
 * Turns one slot of the month grid into a tappable day cell. It resolves the date from month and
 * dayNumber, works out the today and picked state, builds a spoken description and hands all of it
 * to PickCell with a callback action.
 */
package work.mysteady.app.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.action.actionRunCallback
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

/** 1 日セルに PickCell を呼ぶ slot。タップで PickDayAction にその日付を渡す。 */
internal class PickMonthDayCell(
    private val dayNumber: Int?,
    private val month: YearMonth,
    private val spoken: DateTimeFormatter,
    private val today: LocalDate,
    private val picked: LocalDate,
    private val colors: WidgetColors,
    private val dots: Set<Int>,
    private val context: Context,
) {
    @Composable
    operator fun invoke() {
        // 月外セル (null) は何も描かない空の Box。
        if (dayNumber == null) return
        // atDay throws if dayNumber is past the month's length, so the week list may only hold
        // valid days; for example, 31 fails in a 30-day month.
        val day = month.atDay(dayNumber)
        val dayText = spoken.format(day)
        // state is null when the day is neither today nor picked, and then the description is the
        // plain formatted date.
        val state = dayCellWords(day == today, day == picked)
        PickCell(
            colors = colors,
            day = dayNumber,
            isToday = day == today,
            isPicked = day == picked,
            sunday = day.dayOfWeek == DayOfWeek.SUNDAY,
            dot = dots.contains(dayNumber),
            description = if (state != null) {
                context.getString(state, dayText)
            } else {
                dayText
            },
            action = actionRunCallback<PickDayAction>(
                actionParametersOf(PickDayAction.DAY to day.toString()),
            ),
        )
    }
}
