package work.mysteady.app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.TimeUnit

object WidgetRefresh {
    const val PERIODIC = "steady-widget-periodic"
    const val ONCE = "steady-widget-refresh"
    const val DAY = "steady-widget-day"

    /**
     * REPLACE drops any pending one-off refresh, so a burst of calls leaves a single queued run.
     */
    fun enqueue(context: Context) {
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            ONCE,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<WidgetRefreshWorker>().build(),
        )
    }

    fun schedulePeriodic(context: Context) {
        // Fifteen minutes is the shortest period WorkManager allows, and each run waits for a
        // network connection.
        val request = PeriodicWorkRequestBuilder<WidgetRefreshWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()

        // KEEP leaves an existing schedule untouched, so calling this again does not restart the
        // period.
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    /** Schedules a one-off refresh at the next day boundary, or cancels it
     *  when there is none to wait for. */
    fun scheduleDayBoundary(context: Context, profile: ZoneId?) {
        val work = WorkManager.getInstance(context.applicationContext)
        val delay = WidgetModel.dayBoundaryDelay(Instant.now(), profile, ZoneId.systemDefault())
        // Null means there is no boundary to wait for, so any pending day job is dropped instead
        // of being left to fire.
        if (delay == null) {
            work.cancelUniqueWork(DAY)
            return
        }
        // REPLACE moves the single pending day job to the new delay rather than adding a second
        // one.
        work.enqueueUniqueWork(
            DAY,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<DayBoundaryWorker>()
                .setInitialDelay(delay.toMillis(), TimeUnit.MILLISECONDS)
                .build(),
        )
    }

    fun cancelPeriodic(context: Context) {
        val work = WorkManager.getInstance(context.applicationContext)
        work.cancelUniqueWork(PERIODIC)
        // The day-boundary job only serves the widgets, so it goes along
        // with the periodic one.
        cancelDayBoundary(context)
    }

    fun cancelDayBoundary(context: Context) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(DAY)
    }

    /** Called after any widget is removed. Keeps the periodic refresh
     *  until the last widget is gone. */
    fun cancelPeriodicIfUnused(context: Context) {
        // Every widget receiver must be listed here and in the worker's plan. Otherwise removing
        // the other widgets would stop refreshes that an unlisted kind still needs.
        val keep = keepPeriodic(
            placed(context, SteadyWidgetReceiver::class.java),
            placed(context, TasksWidgetReceiver::class.java),
            placed(context, MixedWidgetReceiver::class.java),
            placed(context, EverythingWidgetReceiver::class.java),
        )
        if (!keep) cancelPeriodic(context)
    }

    /** True while any widget kind the periodic job serves is placed. */
    fun keepPeriodic(
        meetingsPlaced: Boolean,
        tasksPlaced: Boolean,
        mixedPlaced: Boolean = false,
        everythingPlaced: Boolean = false,
    ): Boolean = meetingsPlaced || tasksPlaced || mixedPlaced || everythingPlaced

    /** What a refresh has to do for the widgets that are actually on
     *  screen. The everything widget counts for meetings, tasks and feed
     *  alike. */
    fun plan(
        meetingsPlaced: Boolean,
        tasksPlaced: Boolean,
        mixedPlaced: Boolean = false,
        everythingPlaced: Boolean = false,
    ) = Plan(
        meetings = showsMeetings(meetingsPlaced, everythingPlaced),
        tasks = tasksPlaced || mixedPlaced || everythingPlaced,
        feed = mixedPlaced || everythingPlaced,
    )

    /** Meetings are shown by the steady and the everything widget; the
     *  mixed widget does not show them. */
    fun showsMeetings(meetingsPlaced: Boolean, everythingPlaced: Boolean): Boolean =
        meetingsPlaced || everythingPlaced

    /** What one refresh has to repaint. */
    data class Plan(
        val meetings: Boolean,
        val tasks: Boolean,
        /** Whether the feed is refreshed along with the task list. */
        val feed: Boolean = false,
    ) {
        /** The day rolls over for every list, so either kind of work keeps
         *  the day-boundary job scheduled. */
        val dayBoundary get() = meetings || tasks
    }

    /**
     * True when at least one instance of this receiver's widget is placed.
     */
    fun placed(context: Context, receiver: Class<*>): Boolean =
        AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, receiver))
            .isNotEmpty()
}
