/*
 * Renders the month title through MonthHeader and makes it clickable with a deep-link action built
 * from context and the "calendar" target.
 */
package work.mysteady.app.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.layout.ColumnScope
import java.time.YearMonth

/** 月ヘッダの slot。タップでカレンダーへのディープリンクを開く。 */
internal class PickMonthHeader(
    private val colors: WidgetColors,
    private val month: YearMonth,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        MonthHeader(
            colors,
            month,
            GlanceModifier.clickable(deepLink(context, "calendar")),
        )
    }
}
