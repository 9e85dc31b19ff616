package work.mysteady.app.widget

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.Instant

/**
 * Schedules [TaskTransferWorker] for a tap on the task widget's transfer button.
 */
object TaskTransferWork {

    /** Unique, so a tap while one is pending does not double the work. */
    const val NAME = "steady-task-transfer"

    /**
     * The moment of the tap travels with the job, so that [TaskTransfer] can tell whether
     * the tap is too old to act on by the time the job runs.
     */
    const val KEY_TAPPED_AT = "tappedAt"

    /**
     * Stored as epoch millis. The worker reads 0 or less as no tap time, so a tap at or before the
     * epoch counts the same as a missing one.
     */
    fun enqueue(context: Context, tappedAt: Instant) {
        val work = OneTimeWorkRequestBuilder<TaskTransferWorker>()
            .setInputData(workDataOf(KEY_TAPPED_AT to tappedAt.toEpochMilli()))
            .expeditedFromS()
            .build()

        // The application context keeps WorkManager from holding on to a short-lived caller's
        // context.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            NAME,
            // A second tap while one is pending does nothing.
            // Without this, the button is a way to move a task twice.
            ExistingWorkPolicy.KEEP,
            work,
        )
    }
}
