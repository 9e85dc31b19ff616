/*
 * Emits a localized label and a chevron string side by side, both in the accent color at 11.5 sp
 * with a 3 dp spacer between them; the caller must invoke it inside a Row so the pieces line up
 * horizontally.
 */
package work.mysteady.app.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import work.mysteady.app.R

/** 今日に戻るリンクの表示（文字列とシェブロン）。 */
internal class BackTodayContent(
    private val context: Context,
    private val colors: WidgetColors,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        val todayLabel = context.getString(R.string.widget_back_today)
        // Label and chevron share one style so they read as a single link, but only the label is
        // capped at one line.
        Text(
            text = todayLabel,
            style = TextStyle(color = ColorProvider(colors.accent), fontSize = 11.5.sp),
            maxLines = 1,
        )
        Spacer(modifier = GlanceModifier.width(3.dp))
        val chevron = context.getString(R.string.widget_signin_chevron)
        Text(
            text = chevron,
            style = TextStyle(color = ColorProvider(colors.accent), fontSize = 11.5.sp),
        )
    }

}
