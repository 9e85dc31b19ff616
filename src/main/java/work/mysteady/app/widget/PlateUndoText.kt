/*
 * Renders the widget_tasks_undo string, resolved through the given Context on each composition, as
 * one line in the supplied bold style.
 */
package work.mysteady.app.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import work.mysteady.app.R

internal class PlateUndoText(private val context: Context, private val bold: TextStyle) {
    @Composable
    fun Content() = Text(context.getString(R.string.widget_tasks_undo), style = bold, maxLines = 1)
}
