package work.mysteady.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/** タイトルと、その下の時刻・サブ情報の行。 */
internal class ColumnContent(
    private val row: MeetingRow,
    private val colors: WidgetColors,
    private val subStyle: TextStyle,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text(
            text = row.title,
            style = TextStyle(
                color = ColorProvider(colors.text),
                fontSize = 14.sp,
            ),
            maxLines = 1,
        )

        // Vertical centering keeps the bold time and the sub text aligned even when their font
        // sizes differ.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = GlanceModifier,
        ) {
            RowSubContent(row = row, colors = colors, subStyle = subStyle)(this)
        }
    }

}
