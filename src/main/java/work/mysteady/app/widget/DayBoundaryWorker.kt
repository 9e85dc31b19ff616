/*
 * A WorkManager worker that, each time it runs, just calls WidgetRefresh.enqueue and then reports
 * success; it does no refresh itself.
 */
package work.mysteady.app.widget

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Refreshes the widgets when it runs.
 */
class DayBoundaryWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    override fun doWork(): Result {
        WidgetRefresh.enqueue(applicationContext)
        return Result.success()
    }
}
