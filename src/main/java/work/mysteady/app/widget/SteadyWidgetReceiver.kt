package work.mysteady.app.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Receiver for the Steady home-screen widget. */
class SteadyWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = SteadyWidget()

    // When the first widget is placed, refresh it at once, schedule the
    // periodic refresh and start watching the calendar.
    override fun onEnabled(context: Context) {
        // The base receiver's handling runs before the app's own scheduling.
        super.onEnabled(context)
        WidgetRefresh.enqueue(context)
        WidgetRefresh.schedulePeriodic(context)
        CalendarWatch.start(context)
    }

    // When the last widget is removed, stop the periodic refresh and the
    // calendar watch if nothing else uses them.
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetRefresh.cancelPeriodicIfUnused(context)
        CalendarWatch.stopIfUnused(context)
    }

    // Deleting a widget drops the state kept under its id: the design variant
    // and the picked day.
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Glance's own cleanup runs first; then every id in the batch loses its variant and picked
        // day, so a reused id starts from the defaults.
        super.onDeleted(context, appWidgetIds)
        WidgetVariants(context).remove(appWidgetIds)
        DayPicks(context).remove(appWidgetIds)
    }
}
