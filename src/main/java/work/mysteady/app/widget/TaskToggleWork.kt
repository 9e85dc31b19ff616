package work.mysteady.app.widget

import android.content.Context
import androidx.glance.action.ActionParameters
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.Instant

/**
 * Enqueues a task-row toggle. Every tap hands the new status to WorkManager
 * as unique work per task id, and the worker ({@link TaskToggleWorker}) makes
 * the PATCH. The tap time travels with the request so the worker can drop a
 * toggle older than {@link TaskToggle#MAX_AGE}.
 */
object TaskToggleWork {

    /** Action parameters of a checklist tap. */
    val TASK_ID = ActionParameters.Key<String>("taskId")
    val SLOT = ActionParameters.Key<Int>("slot")

    /**
     * The unique name is this prefix plus the task id. Taps on one task queue behind each other,
     * while different tasks stay independent.
     */
    const val NAME_PREFIX = "steady-task-toggle-"
    const val KEY_ID = "id"
    const val KEY_STATUS = "status"
    const val KEY_VERSION = "version"
    const val KEY_TAPPED_AT = "tappedAt"

    /** Enqueue a toggle of task [id] to [status], with [version] the version
     *  the tapped row carried and [tappedAt] the tap time. */
    fun enqueue(context: Context, id: String, status: TaskStatus, version: Int, tappedAt: Instant) {
        // The tap time travels as epoch millis. The worker reads zero or below as no tap time,
        // which never expires.
        val request = OneTimeWorkRequestBuilder<TaskToggleWorker>()
            .setInputData(
                workDataOf(
                    KEY_ID to id,
                    KEY_STATUS to status.wire,
                    KEY_VERSION to version,
                    KEY_TAPPED_AT to tappedAt.toEpochMilli(),
                ),
            )
            .expeditedFromS()
            .build()
        // APPEND_OR_REPLACE chains this tap after the same task's pending work. If that work
        // failed or was cancelled, it starts a new chain instead.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(NAME_PREFIX + id, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }
}
