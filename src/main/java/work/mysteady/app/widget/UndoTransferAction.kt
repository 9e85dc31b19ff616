package work.mysteady.app.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import java.time.Instant

/**
 * The "Undo" of the last transfer: enqueues the undo worker and returns.
 *
 * When there is no finished transfer, or [TaskUndo.accepts] turns it down, nothing is enqueued and
 * the task widgets are just redrawn.
 */
class UndoTransferAction : ActionCallback {
  override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
    // The as? cast treats a missing snapshot or any non-Done state as no finished transfer.
    val done: TransferState.Done? = (TaskSnapshotStore(context).read()?.transfer as? TransferState.Done)
    // A refusal from accepts still redraws, so the widget reflects that no undo was started.
    if (done == null || !TaskUndo.accepts(done, Instant.now())) {
      redrawTaskWidgets(context)
      return
    }
    TaskUndoWork.enqueue(context)
  }
}
