/*
 * Refreshes widget data in the background: it asks WidgetRefresh which widget kinds are placed,
 * refreshes only the data those kinds show, redraws them, then keeps or drops the day-boundary
 * job. The feed never refreshes on its own; it only runs inside the task branch.
 */
package work.mysteady.app.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class WidgetRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val plan = WidgetRefresh.plan(
            WidgetRefresh.placed(applicationContext, SteadyWidgetReceiver::class.java),
            WidgetRefresh.placed(applicationContext, TasksWidgetReceiver::class.java),
            WidgetRefresh.placed(applicationContext, MixedWidgetReceiver::class.java),
            WidgetRefresh.placed(applicationContext, EverythingWidgetReceiver::class.java),
        )
        if (plan.meetings) refreshMeetings()
        // The feed rides along with the task list refresh.
        if (plan.tasks) {
            TasksRepository(applicationContext).refresh()
            // The feed flag is true only when a mixed or everything widget is placed, and both of
            // those also set tasks, so this nesting skips no feed refresh.
            if (plan.feed) FeedRepository(applicationContext).refresh()
            redrawTaskWidgets(applicationContext)
        }
        if (plan.dayBoundary) {
            // If WidgetModel finds no delay for this zone, scheduleDayBoundary cancels the job
            // itself.
            WidgetRefresh.scheduleDayBoundary(applicationContext, WidgetPrefs(applicationContext).load().dayBoundaryZone)
        } else {
            WidgetRefresh.cancelDayBoundary(applicationContext)
        }
        return Result.success()
    }

    private suspend fun refreshMeetings() {
        // Counts the wake, and whether the visible agenda changed, by
        // comparing the stored list before and after the refresh.
        val prefs = WidgetPrefs(applicationContext)
        val store = SnapshotStore(applicationContext)
        // A missing snapshot counts as an empty list, so the first refresh after install compares
        // against an empty fingerprint.
        val before = WidgetModel.visibleFingerprint(store.read()?.events.orEmpty())
        WidgetRepository(applicationContext).refresh()
        val after = WidgetModel.visibleFingerprint(store.read()?.events.orEmpty())
        prefs.countWake(prefs.takeWakePending(), before != after)
        redrawMeetingWidgets(applicationContext)
    }
}
