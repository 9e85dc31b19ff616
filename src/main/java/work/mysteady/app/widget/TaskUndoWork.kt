/*
 * Queues one expedited TaskUndoWorker under a fixed unique name, so undo jobs never run side by
 * side.
 */
package work.mysteady.app.widget

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

/** Schedules [TaskUndoWorker]; unique, so repeated taps do not queue several undos. */
object TaskUndoWork {

    const val NAME = "steady-task-undo"

    fun enqueue(context: Context) {
        val work = OneTimeWorkRequestBuilder<TaskUndoWorker>().expeditedFromS().build()

        // KEEP ignores a tap while an undo is still pending or running.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            NAME,
            ExistingWorkPolicy.KEEP,
            work,
        )
    }
}
