package work.mysteady.app.widget

/** The reply to an undo request. */
sealed class UndoReply {
  /** [back] tasks came back, [skipped] were skipped. */
  data class Ok(val back: Int, val skipped: Int) : UndoReply()

  /** The undo was refused. */
  data object Refused : UndoReply()

  /** The request was not authorized. */
  data object Unauthorized : UndoReply()

  /** The service could not be reached. */
  data object Unavailable : UndoReply()
}
