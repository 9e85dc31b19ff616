package work.mysteady.app.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.ActionCallback
import java.time.LocalDate

/**
 * The day-glyph tap. A pure local patch: the day rides in the action, lands in [DayPicks] for this appWidgetId,
 * and the widget redraws. No network.
 */
class PickDayAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(glanceId)
        // Today is taken in the widget's day zone, not the device zone, so it agrees with the days
        // the widget draws.
        val today = WidgetPrefs(context).load().dayZone().let { LocalDate.now(it) }
        // A malformed day string yields null, same as an absent one, instead of throwing.
        val day = parameters[DAY]
            ?.runCatching { LocalDate.parse(this) }?.getOrNull()
        DayPicks(context).set(appWidgetId, day, today)
        SteadyWidget.redraw(context, glanceId)
    }

    companion object {
        /** ISO yyyy-MM-dd, or absent (or unparsable) for no picked day. */
        val DAY = ActionParameters.Key<String>("day")
    }
}
