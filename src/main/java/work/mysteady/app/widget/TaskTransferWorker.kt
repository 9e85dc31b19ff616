/*
 * Runs one widget transfer tap in the background. It reads the tap time from the job's input and
 * asks TaskTransfer.expired whether it is too old; a stale tap only refreshes the tasks and
 * redraws. Otherwise it works out today's date, lets TaskTransfer.run fetch and post the overdue
 * tasks, and turns the outcome into a session drop, a snapshot update or a refresh.
 */
package work.mysteady.app.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Moves overdue tasks to today, records the result in the snapshot and redraws the widgets.
 */
class TaskTransferWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext
        val repository = TasksRepository(app)
        val store = TaskSnapshotStore(app)

        val tappedMillis = inputData.getLong(TaskTransferWork.KEY_TAPPED_AT, 0L)
        // A missing key reads as 0, which becomes null here rather than the epoch instant.
        val tappedAt = if (tappedMillis > 0L) Instant.ofEpochMilli(tappedMillis) else null

        if (TaskTransfer.expired(tappedAt, Instant.now())) {
            // The tap is too old to act on: only refresh and redraw.
            repository.refresh()
            redrawTaskWidgets(app)
            return@withContext Result.success()
        }

        // The same date serves as the cutoff for overdue tasks and as the day they are moved to.
        val today = LocalDate.now(WidgetPrefs(app).load().dayZone())

        val outcome = TaskTransfer.run(
            fetchOverdue = { repository.overdue(today) },
            post = { ids -> repository.transfer(ids, today) },
        )

        when (outcome) {
            // The session is dropped and the meeting widgets are redrawn too; the task widgets are
            // still redrawn below.
            TransferOutcome.NoSession -> {
                TasksRepository.dropSession(app)
                redrawMeetingWidgets(app)
            }
            is TransferOutcome.Failed -> store.update { it?.let { s -> TasksModel.transferFailed(s, outcome.reason) } }
            TransferOutcome.Empty -> repository.refresh()
            is TransferOutcome.Moved -> {
                // The tasks are refreshed before the count and moves are written into the
                // snapshot.
                repository.refresh()
                store.update { it?.let { s -> TasksModel.moved(s, outcome.count, outcome.movesJson, Instant.now()) } }
            }
        }

        redrawTaskWidgets(app)
        // Every outcome, Failed included, reports success, so WorkManager does not retry the job.
        Result.success()
    }
}
