package work.mysteady.app.widget

import java.time.Instant

/**
 * The outcome of the last transfer.
 *
 *  - [Done]: the transfer went through. It carries the transferred-task [count][Done.count], the
 *    import moves as JSON, the commit instant, and an optional [retry][Done.retry] report.
 *  - [Failed]: the transfer did not happen, with its [reason][Failed.reason].
 *  - [Report]: an undo report to show.
 */
sealed class TransferState {
  /**
   * retry defaults to null, so a plain success carries no undo report; Report carries one without
   * any transfer data.
   */
  data class Done(
      val count: Int,
      val movesJson: String,
      val at: Instant,
      val retry: UndoReport? = null,
  ) : TransferState()

  data class Failed(val reason: TransferFailure) : TransferState()

  data class Report(val report: UndoReport) : TransferState()
}
