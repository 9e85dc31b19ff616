/*
 * Draws a horizontal rule 1dp high across the full available width, filled with
 * colors.base.divider; the empty content block leaves the Box as a plain coloured strip.
 */
package work.mysteady.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.unit.ColorProvider

internal class TaskRowDivider(private val colors: TasksColors) {
    @Composable
    fun Content() = Box(
        modifier = GlanceModifier
            .fillMaxWidth()
            .height(1.dp)
            .background(ColorProvider(colors.base.divider)),
    ) {}
}
