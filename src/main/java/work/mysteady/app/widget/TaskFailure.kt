package work.mysteady.app.widget

/**
 * A task toggle that failed: the task, why it failed, and the status that was
 * wanted.
 */
data class TaskFailure(val taskId: String, val reason: ToggleFailure, val wanted: TaskStatus)
