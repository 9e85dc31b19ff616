/*
 * Adapts FreeDayLine to the lazy-list item signature, passing on only the colors.
 */
package work.mysteady.app.widget

import androidx.compose.runtime.Composable
import androidx.glance.appwidget.lazy.LazyItemScope

/** 予定のない日の一行。 */
internal class FreeDayItemContent(
    private val colors: WidgetColors,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        FreeDayLine(colors = colors)
    }

}
