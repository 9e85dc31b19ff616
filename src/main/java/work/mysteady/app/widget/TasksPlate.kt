package work.mysteady.app.widget

/** The content of the widget's single report plate. */
sealed class TasksPlate {
    /**
     * Each case stands alone, since the widget has only one plate to show at a time.
     */
    data class Notice(val state: TransferState) : TasksPlate()
    data class UndoFailed(val report: UndoReport) : TasksPlate()
    /** A failed toggle of [taskId], with the status the toggle [wanted]. */
    data class ToggleFailed(
        val taskId: String,
        val reason: ToggleFailure,
        val wanted: TaskStatus,
    ) : TasksPlate()
    data class Overdue(val count: Int) : TasksPlate()
    data class Moved(val count: Int) : TasksPlate()
}
