/*
 * Draws a 3dp rounded dot with no content. Its only state is isPicked, which picks one of two
 * WidgetColors fields each time the dot is composed.
 */
package work.mysteady.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.size
import androidx.glance.unit.ColorProvider

/** 記録ドットの Box。選択中のセルでは onAccent、それ以外は accent で塗る。 */
internal class PickCellDot(
    private val isPicked: Boolean,
    private val colors: WidgetColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The empty trailing lambda is needed because Glance's Box takes a content parameter; the
        // dot itself is all modifier styling.
        Box(
            modifier = GlanceModifier
                .size(3.dp)
                .background(
                    ColorProvider(if (isPicked) colors.onAccent else colors.accent),
                )
                .cornerRadius(2.dp),
        ) {}
    }
}
