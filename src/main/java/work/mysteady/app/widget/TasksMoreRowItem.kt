package work.mysteady.app.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.glance.appwidget.lazy.LazyItemScope
import work.mysteady.app.R

/**
 * The "+N more" footer shown below the visible task rows.
 */
internal fun tasksMoreRowItem(
    colors: TasksColors,
    context: Context,
    hidden: Int,
    lead: Int,
): @Composable LazyItemScope.() -> Unit = {
    MoreRow(
        colors.base,
        context.resources.getQuantityString(
            R.plurals.widget_tasks_more, hidden, hidden,
        ),
        lead,
    )
}
