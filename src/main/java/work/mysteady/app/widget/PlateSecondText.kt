/*
 * Renders the given text in the given label style, wrapping to at most two lines.
 */
package work.mysteady.app.widget

import androidx.compose.runtime.Composable
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

internal class PlateSecondText(private val text: String, private val label: TextStyle) {
    @Composable
    fun Content() = Text(text, style = label, maxLines = 2)
}
