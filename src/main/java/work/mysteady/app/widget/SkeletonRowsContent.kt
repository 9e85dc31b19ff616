/*
 * Draws one placeholder row for the loading state. It shows a thin vertical bar, a short
 * fixed-width bar and a bar that fills the rest of the row, all painted with the single shade
 * colour.
 */
package work.mysteady.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.layout.width
import androidx.glance.unit.ColorProvider

/** 読み込み中のスケルトン 1 行の中身。 */
internal class SkeletonRowsContent(
    private val shade: ColorProvider,
) {
    @Composable
    operator fun invoke(scope: RowScope) = with(scope) {
        // 色帯
        Box(
            modifier = GlanceModifier
                .width(3.dp)
                .height(30.dp)
                .background(shade)
                .cornerRadius(2.dp),
        ) {}
        Spacer(GlanceModifier.width(8.dp))
        Box(GlanceModifier.width(34.dp).height(9.dp).background(shade).cornerRadius(5.dp)) {}
        Spacer(GlanceModifier.width(8.dp))
        // defaultWeight takes the width that is left after the fixed items before it, which add up
        // to 3 + 8 + 34 + 8 = 53dp.
        Box(GlanceModifier.defaultWeight().height(9.dp).background(shade).cornerRadius(5.dp)) {}
    }
}
