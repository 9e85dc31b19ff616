/*
 * Draws one weekday label in 9sp text, choosing its color by comparing its column with the Sunday
 * column.
 */
package work.mysteady.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/** One weekday column header, tinted with the Sunday color in the Sunday column. */
class MonthHeaderLabel(
    private val label: String,
    private val column: Int,
    private val sundayColumn: Int,
    private val colors: WidgetColors,
) {

    @Composable
    operator fun invoke() {
        // For example, column 6 with sundayColumn 6 gets the Sunday color, and every other column
        // is muted.
        Text(
            text = label,
            style = TextStyle(
                color = ColorProvider(if (column == sundayColumn) colors.sunday else colors.muted),
                fontSize = 9.sp,
            ),
        )
    }
}
