package work.mysteady.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.action.Action
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import work.mysteady.app.R

/**
 * Warning banner row content: 3dp accent bar + title/sub column and, when the
 * row is actionable, a trailing chevron.
 */
@Composable
internal fun RowScope.WarningRowContent(
    colors: WidgetColors,
    action: Action?,
    title: String,
    sub: String,
) {
    // An empty Box sized 3×24dp with the accent background is what draws the accent bar; it needs
    // no children.
    Box(
        modifier = GlanceModifier
            .width(3.dp).height(24.dp)
            .background(ColorProvider(colors.accent)).cornerRadius(2.dp),
    ) {}
    Spacer(GlanceModifier.width(8.dp))
    // defaultWeight lets the text column take the remaining width, which pushes the chevron to the
    // trailing edge.
    Column(modifier = GlanceModifier.defaultWeight()) {
        WarningRowDetails(title = title, colors = colors, sub = sub)
    }
    // The chevron only appears when the row has an action, so non-actionable rows show no tap
    // affordance.
    if (action != null) {
        Spacer(GlanceModifier.width(6.dp))
        val glyph = LocalContext.current.getString(R.string.widget_signin_chevron)
        Text(
            glyph,
            style = TextStyle(color = ColorProvider(colors.accent), fontSize = 11.sp),
        )
    }
}
