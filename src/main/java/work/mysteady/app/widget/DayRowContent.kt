/*
 * Builds a day heading inside the caller's Row: a weighted, clickable Row holding DayHeaderContent
 * and, only for other days, a padded clickable Row holding BackTodayContent. The weighted header
 * takes all leftover width, which pushes the back link to the right edge. Every constructor value
 * except otherDay is passed on unchanged to DayHeaderContent.
 */
package work.mysteady.app.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.layout.Alignment
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.padding

/**
 * 日見出し行: 日付と件数（タップで当日以外はカレンダー、当日は today へ）。
 * 当日以外では今日に戻るリンクを右に付ける。
 */
internal class DayRowContent(
    private val context: Context,
    private val otherDay: Boolean,
    private val day: DayView,
    private val colors: WidgetColors,
    private val showCount: Boolean,
    private val pick: MeetingsPick?,
    private val state: WidgetListState,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // defaultWeight is only reachable through the RowScope, hence with(rowScope); tapping the
        // header hands deepLink "calendar" when otherDay is true and "today" otherwise.
        Row(
            verticalAlignment = Alignment.Bottom,
            modifier = with(rowScope) { GlanceModifier.defaultWeight() }.clickable(
                onClick = deepLink(context, if ((otherDay)) "calendar" else "today"),
            ),
        ) {
            DayHeaderContent(
                day = day,
                colors = colors,
                showCount = showCount,
                pick = pick,
                state = state,
                context = context,
            )(this)
        }
        if (otherDay) {
            // This Row has no weight and sizes to its content; a tap runs the PickDayAction
            // callback with an empty parameter set.
            Row(
                verticalAlignment = Alignment.Bottom,
                modifier = GlanceModifier.padding(
                    horizontal = 2.dp,
                ).clickable(
                    onClick = actionRunCallback<PickDayAction>(
                        parameters = actionParametersOf(),
                    ),
                ),
            ) {
                BackTodayContent(context = context, colors = colors)(this)
            }
        }
    }

}
