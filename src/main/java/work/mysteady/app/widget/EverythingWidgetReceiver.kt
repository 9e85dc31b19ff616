/*
 * Connects the Everything widget to the platform widget lifecycle: enabling starts refresh work
 * and calendar watching, disabling hands both to their cleanup calls, and deleting drops the
 * stored per-widget variants of the removed ids.
 */
package work.mysteady.app.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** The receiver carries the widget lifecycle. */
class EverythingWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * The generation that triggers reloads lives in the widget's companion, so a redraw also
     * reaches this receiver's own instance.
     */
    override val glanceAppWidget: GlanceAppWidget = EverythingWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // The first instance starts refreshing and watching the calendar.
        WidgetRefresh.enqueue(context)
        WidgetRefresh.schedulePeriodic(context)
        CalendarWatch.start(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetRefresh.cancelPeriodicIfUnused(context)
        CalendarWatch.stopIfUnused(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetVariants(context).remove(appWidgetIds)
    }
}
