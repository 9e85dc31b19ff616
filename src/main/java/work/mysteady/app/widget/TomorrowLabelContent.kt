/*
 * Emits one GroupLabel list item whose text is the tomorrow string resource formatted with the
 * tomorrow DayView's date label as its argument.
 */
package work.mysteady.app.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.glance.appwidget.lazy.LazyItemScope
import work.mysteady.app.R

/** 翌日の見出し項目。 */
internal class TomorrowLabelContent(
    private val colors: WidgetColors,
    private val context: Context,
    private val tomorrow: DayView,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        GroupLabel(
            colors = colors,
            label = context.getString(R.string.widget_tomorrow, tomorrow.dateLabel),
        )
    }

}
