/*
 * Draws a meeting row inside the caller's Row: a 3 by 30 dp rounded accent bar, an 8 dp gap, then
 * a weighted Column holding ColumnContent for the title and details.
 */
package work.mysteady.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.layout.width
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/** 予定行: 左端の細いアクセントバーと、タイトルの列。 */
internal class RowContent(
    private val colors: WidgetColors,
    private val row: MeetingRow,
    private val subStyle: TextStyle,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The empty Box is there only for its size, color and rounded corners.
        Box(
            modifier = GlanceModifier
                .width(3.dp)
                .height(30.dp)
                .background(ColorProvider(colors.accent))
                .cornerRadius(2.dp),
        ) {
        }
        Spacer(modifier = GlanceModifier.width(8.dp))

        // The weight lets the column take the width left after the bar and gap, so its one-line
        // texts end inside the row.
        Column(modifier = with(rowScope) { GlanceModifier.defaultWeight() }) {
            ColumnContent(row = row, colors = colors, subStyle = subStyle)(this)
        }
    }

}
