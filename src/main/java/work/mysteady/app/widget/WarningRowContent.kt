/*
 * Builds the inside of the warning banner. The RowScope function lays out an accent bar, a
 * weighted text column and an optional chevron. The class of the same name fills that column with
 * a title line and a muted sub line. The class must be invoked with the Column's scope after it is
 * constructed.
 */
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
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import work.mysteady.app.R

/** 警告行のタイトルと補足の 2 行テキスト。 */
internal class WarningRowContent(
    private val title: String,
    private val colors: WidgetColors,
    private val sub: String,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Each line is limited to one line, so long text is cut off and cannot make the row
        // taller.
        Text(
            text = title,
            style = TextStyle(color = ColorProvider(colors.text), fontSize = 11.5.sp),
            maxLines = 1,
        )
        Text(
            text = sub,
            style = TextStyle(color = ColorProvider(colors.muted), fontSize = 9.5.sp),
            maxLines = 1,
        )
    }
}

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
    Box(
        modifier = GlanceModifier
            .width(3.dp).height(24.dp)
            .background(ColorProvider(colors.accent)).cornerRadius(2.dp),
    ) {}
    Spacer(GlanceModifier.width(8.dp))
    Column(modifier = GlanceModifier.defaultWeight()) {
        // This call resolves to the class constructor, not the function. action has no default and
        // is not given here, so only the constructor matches. The trailing (this) then passes the
        // ColumnScope.
        WarningRowContent(title = title, colors = colors, sub = sub)(this)
    }
    // The chevron and its 6dp gap appear only when the action is not null. The glyph is read from
    // a string resource through the current Glance context.
    if (action != null) {
        Spacer(GlanceModifier.width(6.dp))
        val glyph = LocalContext.current.getString(R.string.widget_signin_chevron)
        Text(
            glyph,
            style = TextStyle(color = ColorProvider(colors.accent), fontSize = 11.sp),
        )
    }
}
