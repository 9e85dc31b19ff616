package work.mysteady.app.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Runs when the calendar provider changes: re-arms the watch and refreshes the widgets.
 */
class CalendarWatchWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // A content URI trigger fires once, so the watch is armed again.
        CalendarWatch.start(applicationContext)
        WidgetPrefs(applicationContext).markWakePending()
        WidgetRefresh.enqueue(applicationContext)
        return Result.success()
    }
}
