package work.mysteady.app.widget

/**
 * The undo of one transfer: what actually came back.
 *
 *  - [Partial]: only [Partial.back] of [Partial.total] came back.
 *  - [Refused]: the undo was refused.
 *  - [Network]: the undo failed on the network.
 *  - [None]: nothing came back.
 */
sealed class UndoReport {
  /**
   * Only back of total came back; a full return is UndoOutcome.AllBack instead.
   */
  data class Partial(val back: Int, val total: Int) : UndoReport()

  data object Refused : UndoReport()

  data object Network : UndoReport()

  data object None : UndoReport()
}
