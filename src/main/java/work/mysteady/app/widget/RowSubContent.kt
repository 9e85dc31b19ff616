/*
 * Fills the caller's row with a meeting's time and sub text; allDay, range, nearest and sub decide
 * which parts appear.
 */
package work.mysteady.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.layout.RowScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * 時刻（終日以外）とサブ情報の行。最近接の予定は時刻をアクセント色で強調する。
 */
internal class RowSubContent(
    private val row: MeetingRow,
    private val colors: WidgetColors,
    private val subStyle: TextStyle,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // All-day rows skip both the time and the separator, so only the sub text can appear.
        if (!row.allDay) {
            Text(
                text = row.time,
                style = TextStyle(
                    color = ColorProvider(if (row.nearest) colors.accent else colors.text),
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
            // The dot needs a sub and range false: a timed row with a sub shows time · sub, while
            // range true shows the time and then the sub with no dot.
            if (!row.range && row.sub != null) {
                Text(" · ", style = subStyle, maxLines = 1)
            }
        }
        // The sub is drawn whenever it is non-null, all-day or not; an all-day row with a null sub
        // emits nothing.
        if (row.sub != null) {
            Text(
                text = row.sub,
                style = subStyle,
                maxLines = 1,
            )
        }
    }

}
