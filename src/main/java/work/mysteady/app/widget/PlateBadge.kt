/*
 * Draws a pill-shaped badge: a box fixed at 32dp tall and filled with colors.base.bg, with one
 * line of bold text from the widget_tasks_move_today string centred inside.
 */
package work.mysteady.app.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import work.mysteady.app.R

internal class PlateBadge(private val colors: TasksColors, private val context: Context, private val bold: TextStyle) {
    /**
     * The 16dp corner radius is half the 32dp height, so both ends round into a pill, and the 12dp
     * side padding keeps the text off those curves.
     */
    @Composable
    fun Content() = Box(
        modifier = GlanceModifier
            .height(32.dp)
            .background(ColorProvider(colors.base.bg))
            .cornerRadius(16.dp)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(context.getString(R.string.widget_tasks_move_today), style = bold, maxLines = 1)
    }
}
