/*
 * Draws one tag inside a Row: an 11dp glyph image and the tag's text, 4dp apart, both tinted with
 * the same colour. Content is a RowScope extension, so it can only be called from within a Row's
 * content block.
 */
package work.mysteady.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

internal class TagLineItem(private val glyph: Int, private val color: Color, private val tag: TaskTag) {
    @Composable
    fun RowScope.Content() {
        // The glyph has a null description, so accessibility services read only the tag text
        // beside it.
        Image(
            provider = ImageProvider(glyph),
            contentDescription = null,
            modifier = GlanceModifier.size(11.dp),
            colorFilter = ColorFilter.tint(ColorProvider(color)),
        )
        Spacer(GlanceModifier.width(4.dp))
        // The style is built here rather than passed in, fixing every tag at 10sp medium weight on
        // a single line.
        Text(
            text = tag.text,
            style = TextStyle(
                color = ColorProvider(color),
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
            ),
            maxLines = 1,
        )
    }
}
