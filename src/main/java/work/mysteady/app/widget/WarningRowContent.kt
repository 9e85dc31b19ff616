package work.mysteady.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.layout.ColumnScope
import androidx.glance.unit.ColorProvider

/** 警告行のタイトルと補足の 2 行テキスト。 */
internal class WarningRowContent(
    private val title: String,
    private val colors: WidgetColors,
    private val sub: String,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Each line is capped at one line, so long text is cut off instead of growing the row.
        Text(
            text = title,
            style = TextStyle(color = ColorProvider(colors.text), fontSize = 11.5.sp),
            maxLines = 1,
        )
        // A smaller, muted style sets the sub line apart from the title.
        Text(
            text = sub,
            style = TextStyle(color = ColorProvider(colors.muted), fontSize = 9.5.sp),
            maxLines = 1,
        )
    }
}
