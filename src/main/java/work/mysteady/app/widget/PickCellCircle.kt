/*
 * Draws a 25dp circle filled with colors.bg and centres the day-number composable inside it. The
 * number content goes through PickCellCircleNumberSlot, so the caller supplies only the Text.
 */
package work.mysteady.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.size
import androidx.glance.unit.ColorProvider

/** 日番号を中央に置く丸どりの Box。 */
internal class PickCellCircle(
    private val colors: WidgetColors,
    private val number: @Composable () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A radius of 12.5dp is half of the 25dp side, which rounds the square into a circle.
        Box(
            modifier = GlanceModifier
                .size(25.dp)
                .background(ColorProvider(colors.bg))
                .cornerRadius(12.5.dp),
            contentAlignment = Alignment.Center,
            content = PickCellCircleNumberSlot(number),
        )
    }
}
