package work.mysteady.app.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/**
 * Arms the refresh schedule while widgets exist (onEnabled /
 * onDisabled) and drops the stored variants of deleted widgets.
 */
class TasksWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = TasksWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Refresh once right away so the first widget does not wait for the periodic run.
        WidgetRefresh.enqueue(context)
        WidgetRefresh.schedulePeriodic(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Runs once the last widget is gone; the periodic schedule is cancelled only if unused.
        WidgetRefresh.cancelPeriodicIfUnused(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetVariants(context).remove(appWidgetIds)
    }
}
