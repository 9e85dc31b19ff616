/*
 * Lays out one task row inside a Row: a fixed-width check zone on the left that toggles the task
 * through ToggleTaskAction, and a weighted column that opens the task through a deep link and
 * shows its title and tags. The check zone is lead plus TaskRowLayout.CIRCLE plus
 * TaskRowLayout.gap(lead) wide, and the circle's drawable, tint and accessibility label all switch
 * on done.
 */
package work.mysteady.app.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import work.mysteady.app.R

/**
 * lead is a left inset in dp; it sets the check zone's start padding and, through
 * TaskRowLayout.gap, the space after the circle.
 */
internal class TaskRowItem(
    private val lead: Int,
    private val task: WidgetTask,
    private val context: Context,
    private val done: Boolean,
    private val colors: TasksColors,
    private val text: Color,
    private val tags: List<TaskTag>,
) {
    /**
     * Being a RowScope extension is what gives the text column access to defaultWeight.
     */
    @Composable
    fun RowScope.Content() {
        val g = TaskRowLayout.gap(lead)
        // The inset, the circle and the trailing gap all fall inside one clickable box, so a tap
        // anywhere in that width toggles the task rather than opening it.
        val checkZone = lead + TaskRowLayout.CIRCLE + g
        // The click passes task.id under the TaskToggleWork.TASK_ID key as the callback's action
        // parameter.
        Box(
            modifier = GlanceModifier
                .width(checkZone.dp)
                .fillMaxHeight()
                .padding(start = lead.dp)
                .clickable(
                    actionRunCallback<ToggleTaskAction>(
                        actionParametersOf(TaskToggleWork.TASK_ID to task.id),
                    ),
                ),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The inner box fixes the circle at CIRCLE dp and centres its children, so the check
            // mark sits over the middle of the fill image.
            Box(
                modifier = GlanceModifier.size(TaskRowLayout.CIRCLE.dp),
                contentAlignment = Alignment.Center,
            ) {
                // When done, the drawable is the fill tinted colors.done and the description uses
                // widget_tasks_mark_todo; otherwise it is the ring tinted colors.base.muted with
                // widget_tasks_mark_done. Both descriptions take task.title as their format
                // argument.
                Image(
                    provider = ImageProvider(
                        if (done) {
                            R.drawable.widget_task_fill
                        } else {
                            R.drawable.widget_task_ring
                        },
                    ),
                    contentDescription = context.getString(
                        if (done) {
                            R.string.widget_tasks_mark_todo
                        } else {
                            R.string.widget_tasks_mark_done
                        },
                        task.title,
                    ),
                    modifier = GlanceModifier.size(TaskRowLayout.CIRCLE.dp),
                    colorFilter = ColorFilter.tint(
                        ColorProvider(if (done) colors.done else colors.base.muted),
                    ),
                )
                // The 13dp check is tinted with the background colour, so on the filled circle it
                // appears cut out of the fill.
                if (done) {
                    Image(
                        provider = ImageProvider(R.drawable.ic_widget_check),
                        contentDescription = null,
                        modifier = GlanceModifier.size(13.dp),
                        colorFilter = ColorFilter.tint(ColorProvider(colors.base.bg)),
                    )
                }
            }
        }
        // defaultWeight lets the column take the width left after the fixed check zone; taps here
        // open the task/<id> deep link instead of toggling.
        Column(
            modifier = GlanceModifier
                .defaultWeight()
                .fillMaxHeight()
                .clickable(deepLink(context, "task/${task.id}")),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TaskRowTags(task, done, text, tags, colors)
        }
    }
}

/** The row's title, muted once done, with the task's tags below it. */
@Composable
internal fun TaskRowTags(task: WidgetTask, done: Boolean, text: Color, tags: List<TaskTag>, colors: TasksColors) {
    // The title uses the caller's text colour until done, then switches to the muted colour, and
    // is cut to one line.
    Text(
        task.title,
        style = TextStyle(color = ColorProvider(if (done) colors.base.muted else text), fontSize = 14.sp),
        maxLines = 1,
    )
    // TagLine is emitted only when there are tags, so an untagged row shows the title alone.
    if (tags.isNotEmpty()) TagLine(colors, tags)
}
