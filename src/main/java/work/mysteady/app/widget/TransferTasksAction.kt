package work.mysteady.app.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import java.time.Instant

/**
 * The clickable transfer banner. Two jobs:
 *
 *  1. **Advance the phase** ([TasksModel.beginTransfer]) on the stored snapshot, if there is one.
 *  2. **Hand off to WorkManager** ([TaskTransferWork.enqueue]); the transfer itself does not run
 *     here.
 *
 * When a snapshot was updated, the task widgets are redrawn.
 */
class TransferTasksAction : ActionCallback {
  override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
    // With no stored snapshot the lambda yields null, so no phase is advanced and taken is
    // whatever update returns.
    val taken =
        TaskSnapshotStore(context).update { current -> current?.let { TasksModel.beginTransfer(it) } }
    // Enqueued even without a snapshot, so the background transfer runs either way.
    TaskTransferWork.enqueue(context, Instant.now())
    // Redraw only when a snapshot was advanced.
    if (taken != null) redrawTaskWidgets(context)
  }
}
