package work.mysteady.app.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import java.time.Instant

/**
 * Toggles a task from the widget: updates the cached snapshot, hands
 * the change to [TaskToggleWork] for delivery and redraws the widgets.
 */
internal class ToggleTaskAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        val taskId = parameters[TaskToggleWork.TASK_ID] ?: return
        val slot = parameters[TaskToggleWork.SLOT]
        val now = Instant.now()
        // Set only when the update applies the tap; otherwise nothing is queued or redrawn.
        var status: TaskStatus? = null
        var version = 0
        TaskSnapshotStore(context).update { s ->
            s ?: return@update null // nothing cached to toggle
            val (snapshot, shown) = TasksModel.tap(s, taskId, now, slot) ?: return@update null
            status = shown
            // Read from the updated snapshot, so this is the version after the tap.
            version = snapshot.tasks.first { it.id == taskId }.version
            snapshot
        }
        val tapped = status ?: return
        TaskToggleWork.enqueue(context, taskId, tapped, version, now)
        redrawTaskWidgets(context)
    }
}
