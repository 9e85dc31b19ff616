package work.mysteady.app.widget

import android.content.Context
import android.provider.CalendarContract
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Watches the calendar provider for changes through a content URI trigger, so
 * the widgets refresh when calendar events change.
 */
object CalendarWatch {
    /** The trigger settings, kept in one place. */
    object Plan {
        const val UPDATE_DELAY_SECONDS = 20L
        const val MAX_DELAY_SECONDS = 120L
        const val NOTIFY_FOR_DESCENDANTS = true
        const val WORK_NAME = "steady-widget-calendar-watch"
    }

    fun start(context: Context) {
        val constraints =
            Constraints.Builder()
                .addContentUriTrigger(CalendarContract.CONTENT_URI, Plan.NOTIFY_FOR_DESCENDANTS)
                .setTriggerContentUpdateDelay(Plan.UPDATE_DELAY_SECONDS, TimeUnit.SECONDS)
                .setTriggerContentMaxDelay(Plan.MAX_DELAY_SECONDS, TimeUnit.SECONDS)
                .build()
        val request =
            OneTimeWorkRequest.Builder(CalendarWatchWorker::class.java)
                .setConstraints(constraints)
                .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(Plan.WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }

    /**
     * Releases the watch once no placed widget of either receiver shows meetings.
     */
    fun stopIfUnused(context: Context) {
        if (!WidgetRefresh.showsMeetings(
                WidgetRefresh.placed(context, SteadyWidgetReceiver::class.java),
                WidgetRefresh.placed(context, EverythingWidgetReceiver::class.java),
            )
        ) {
            stop(context)
        }
    }

    fun stop(context: Context) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(Plan.WORK_NAME)
    }
}
