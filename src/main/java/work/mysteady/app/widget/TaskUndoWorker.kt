/*
 * Runs one widget undo tap in the background. It undoes only a finished transfer still inside the
 * undo window, sends its stored moves to the server and maps the reply through TaskUndo.outcome.
 * Then it drops the session, clears the transfer or records a report.
 */
package work.mysteady.app.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reverses the last transfer while the undo window is open, records the result in the
 * snapshot and redraws the widgets.
 */
class TaskUndoWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext
        val repository = TasksRepository(app)
        val store = TaskSnapshotStore(app)

        // The cast gives null when there is no snapshot or the last transfer is not Done.
        val done = (store.read()?.transfer as? TransferState.Done)
        // With the one-minute window, an undo 61 seconds after the transfer is refused, as is one
        // dated before it.
        if (done != null && TaskUndo.accepts(done, Instant.now())) {
            when (val outcome = TaskUndo.outcome(repository.undoTransfer(done.movesJson))) {
                UndoOutcome.NoSession -> {
                    TasksRepository.dropSession(app)
                    redrawMeetingWidgets(app)
                }
                UndoOutcome.AllBack -> {
                    repository.refresh()
                    store.update { it?.let(TasksModel::undone) }
                }
                is UndoOutcome.Report -> {
                    repository.refresh()
                    store.update { it?.let { s -> TasksModel.undoReport(s, outcome.report, Instant.now()) } }
                }
            }
        }

        // Redrawn on every path, even when nothing was undone.
        redrawTaskWidgets(app)
        Result.success()
    }
}
