/*
 * Connects the Mixed widget to the system's widget broadcasts: when the first one is placed it
 * starts a refresh and the periodic schedule, when the last is removed it asks to cancel that
 * schedule, and deleted widgets drop their stored variant.
 */
package work.mysteady.app.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Receives the system's widget broadcasts for the Mixed widget. */
class MixedWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = MixedWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetRefresh.enqueue(context)
        WidgetRefresh.schedulePeriodic(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetRefresh.cancelPeriodicIfUnused(context)
    }

    override fun onDeleted(
        context: Context,
        appWidgetIds: IntArray,
    ) {
        super.onDeleted(context, appWidgetIds)
        // Clears the variants of the removed ids, which MixedWidget's load reads before it falls
        // back to the theme.
        WidgetVariants(context).remove(appWidgetIds)
    }
}
