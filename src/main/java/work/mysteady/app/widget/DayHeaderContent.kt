/*
 * Renders a bold 13 sp date label and, only when a trailing string is chosen, a muted 10 sp text
 * after a 6 dp gap. The trailing string comes from showCount, pick and state: the loading text,
 * the day's count label, or nothing.
 */
package work.mysteady.app.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import work.mysteady.app.R

/** 日付と、読み込み中表示または件数。 */
internal class DayHeaderContent(
    private val day: DayView,
    private val colors: WidgetColors,
    private val showCount: Boolean,
    private val pick: MeetingsPick?,
    private val state: WidgetListState,
    private val context: Context,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            text = day.dateLabel,
            style = TextStyle(
                color = ColorProvider(colors.text),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
        val count: String?
        if (showCount) {
            // The loading text needs a non-null pick, so LOADING with no pick falls through to the
            // next check and ends as null.
            if (pick != null && state == WidgetListState.LOADING) {
                count = context.getString(R.string.widget_loading)
            } else if (state == WidgetListState.READY && (pick == null || day.rows.isNotEmpty())) {
                // The count appears in READY with no pick, or with a pick whose day has rows; for
                // example READY with a pick and an empty rows list gives null.
                count = day.countLabel
            } else {
                count = null
            }
        } else {
            count = null
        }
        // The spacer sits inside this check, so a day with no trailing text gets no stray gap
        // after its date.
        if (count != null) {
            Spacer(modifier = GlanceModifier.width(6.dp))
            Text(
                text = count,
                style = TextStyle(
                    color = ColorProvider(colors.muted),
                    fontSize = 10.sp,
                ),
                maxLines = 1,
            )
        }
    }

}
