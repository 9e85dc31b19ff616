package work.mysteady.app.widget

/** The outcome of an undo. */
sealed class UndoOutcome {
  /** Everything came back. */
  data object AllBack : UndoOutcome()

  /** Anything but a full return: the report to show. */
  data class Report(val report: UndoReport) : UndoOutcome()

  /** There was no session to undo. */
  data object NoSession : UndoOutcome()
}
