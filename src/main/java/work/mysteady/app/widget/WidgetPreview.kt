/*
 * Builds the sample content for the widget picker previews and publishes each widget kind's
 * generated preview to the platform. The content is the current date and zone plus localized
 * sample strings. The constructor reads every value once, so an instance keeps the date it was
 * created on. publish needs no instance: on Android 15 and later it asks Glance's manager,
 * receiver by receiver, to store that kind's preview.
 */
package work.mysteady.app.widget

import android.content.Context
import android.os.Build
import androidx.glance.appwidget.GlanceAppWidgetManager
import java.time.LocalDate
import java.time.ZoneId
import work.mysteady.app.R

/**
 * The sample day of the widget picker previews: today in the device's zone, and the sample texts
 * in the app's language.
 */
class WidgetPreview(context: Context) {
    val zone: ZoneId = ZoneId.systemDefault()
    val today: LocalDate = LocalDate.now(zone)
    /**
     * Every sample string is read through the one context that localized(context) returns, so
     * meetings, tasks, errand and note all come from the same resources.
     */
    val texts: WidgetPreviewData.Texts = localized(context).let { localContext ->
        WidgetPreviewData.Texts(
            meetings = MEETINGS.map(localContext::getString),
            tasks = TASKS.map(localContext::getString),
            errand = localContext.getString(R.string.widget_preview_errand),
            errandAssignee = localContext.getString(R.string.widget_preview_errand_assignee),
            note = localContext.getString(R.string.widget_preview_note),
        )
    }

    companion object {
        /**
         * The order of the ids sets the order of the sample meetings and tasks lists.
         */
        private val MEETINGS = listOf(R.string.widget_preview_meeting_1, R.string.widget_preview_meeting_2, R.string.widget_preview_meeting_3)
        private val TASKS = listOf(R.string.widget_preview_task_1, R.string.widget_preview_task_2, R.string.widget_preview_task_3)

        /**
         * Hands each widget kind's generated preview (its providePreview) to the launcher's picker.
         * The platform takes generated previews from Android 15 (API 35) on.
         */
        suspend fun publish(context: Context) {
            if (Build.VERSION.SDK_INT < 35) return
            val manager = GlanceAppWidgetManager(context)
            // Each call makes Glance compose that receiver's widget preview and hand it to the
            // platform, so the preview is only as current as the last call.
            manager.setWidgetPreviews(SteadyWidgetReceiver::class)
            manager.setWidgetPreviews(TasksWidgetReceiver::class)
            manager.setWidgetPreviews(MixedWidgetReceiver::class)
            manager.setWidgetPreviews(EverythingWidgetReceiver::class)
            manager.setWidgetPreviews(QuickWidgetReceiver::class)
        }
    }
}
