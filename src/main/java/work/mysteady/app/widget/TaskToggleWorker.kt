package work.mysteady.app.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs one queued task toggle: reads the task's stored version, runs the
 * {@link TaskToggle} convention against the API, then settles the store and
 * redraws on a background thread. Always reports success, also on handled
 * failures.
 */
class TaskToggleWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Input that is missing or unparseable cannot become valid on a rerun, so it ends as
        // success and is dropped.
        val id = inputData.getString(TaskToggleWork.KEY_ID) ?: return@withContext Result.success()
        val status =
            TaskStatus.parse(inputData.getString(TaskToggleWork.KEY_STATUS))
                ?: return@withContext Result.success()

        val store = TaskSnapshotStore(applicationContext)
        // A version stored after the tap wins over the one the tap carried.
        val stored =
            store.read()?.tasks?.firstOrNull { it.id == id }?.version
                // Without the task in the store, use the version the tap carried.
                ?: inputData.getInt(TaskToggleWork.KEY_VERSION, 0)

        // A zero or missing tap time becomes null, which expired never counts as expired.
        val tappedAt = inputData.getLong(TaskToggleWork.KEY_TAPPED_AT, 0L)
            .takeIf { it > 0 }
            ?.let(Instant::ofEpochMilli)

        val repository = TasksRepository(applicationContext)
        // An expired toggle is not sent at all.
        val outcome =
            if (TaskToggle.expired(tappedAt, Instant.now())) {
                // An expired tap skips the network but is still settled into the store like any
                // failure.
                ToggleOutcome.Failed(ToggleFailure.EXPIRED)
            } else {
                TaskToggle.run(status, stored) { version -> repository.patch(id, status, version) }
            }

        if (outcome == ToggleOutcome.NoSession) {
            // The PATCH found no valid session: drop it and redraw.
            TasksRepository.dropSession(applicationContext)
            redrawMeetingWidgets(applicationContext)
        } else {
            // Without a snapshot there is nothing to settle, and the store stays empty.
            store.update { snapshot ->
                snapshot?.let { TasksModel.settle(it, id, status, outcome) }
            }
        }

        // A vanished task or an expired tap re-syncs from the server.
        if (outcome == ToggleOutcome.Failed(ToggleFailure.GONE) ||
            outcome == ToggleOutcome.Failed(ToggleFailure.EXPIRED)
        ) WidgetRefresh.enqueue(applicationContext)
        redrawTaskWidgets(applicationContext)
        // Every outcome is already settled here, so the work reports success even when the toggle
        // failed.
        Result.success()
    }
}
