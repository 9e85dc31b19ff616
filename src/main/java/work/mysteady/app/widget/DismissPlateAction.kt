package work.mysteady.app.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

/**
 * Dismisses the plate in the stored task snapshot, then redraws the task
 * widgets; does nothing when there is no snapshot.
 */
class DismissPlateAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // Returning null leaves the store without a snapshot and makes the result null.
        val updated = TaskSnapshotStore(context).update { TasksModel.dismiss(it ?: return@update null) }
        // With no snapshot, nothing changed, so the redraw is skipped.
        if (updated == null) return
        redrawTaskWidgets(context)
    }
}
