package work.mysteady.app.widget

import androidx.compose.runtime.Composable
import androidx.glance.appwidget.lazy.LazyItemScope
import java.time.LocalDate
import java.time.ZoneId

/**
 * The per-task row content: maps a task to its tags and draws the row.
 */
internal fun tasksItemContent(
    items: List<WidgetTask>,
    today: LocalDate,
    zone: ZoneId,
    overdue: (String) -> String,
    colors: TasksColors,
    lead: Int,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val task = items[index]
    TaskRowView(
        colors,
        task,
        TasksModel.tags(
            task.shown, task.deadlineDate, task.deadlineTime, task.reminderAt,
            today, zone, overdue,
        ),
        lead,
    )
}
