/*
 * Connects the Quick Glance widget to the system's widget broadcasts. When placed widgets are
 * deleted, it runs the receiver's usual handling and then clears the variant choices saved for
 * those ids.
 */
package work.mysteady.app.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Receives the system's widget broadcasts for the Quick widget, which shows no fetched data. */
class QuickWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = QuickWidget()

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Drop the stored variants of the removed widgets.
        WidgetVariants(context).remove(appWidgetIds)
    }
}
