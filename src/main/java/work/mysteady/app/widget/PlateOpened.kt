package work.mysteady.app.widget

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Applies a tap on a task plate: a pure local patch (the task is marked opened in the stored snapshot)
 * plus a local redraw of the task widgets.
 */
object PlateOpened {

    const val EXTRA = "work.mysteady.app.widget.PLATE_TASK"

    /** Main-thread entry: pull the queued item as a task id and apply it off the main thread. */
    fun handle(context: Context, intent: Intent?) {
        val taskId = intent?.getStringExtra(EXTRA) ?: return
        // Removing the id means a second pass over this intent returns early and does not reapply.
        intent.removeExtra(EXTRA)
        // The coroutine outlives this call, so it holds the application context, not the caller's.
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            // update returns null when there is no snapshot, so an open that beat the first fetch simply does
            // nothing and nothing is redrawn.
            TaskSnapshotStore(appContext).update { snapshot -> snapshot?.let { TasksModel.opened(it, taskId) } } ?: return@launch
            redrawTaskWidgets(appContext)
        }
    }
}
