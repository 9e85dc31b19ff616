package work.mysteady.app.widget

import java.time.Duration
import java.time.Instant

/**
 * The pure half of the undo: whether it is still allowed, and what the server's reply means,
 * so that [TaskUndo.outcome] is testable on its own.
 */
object TaskUndo {

    /** How long after [TransferState.Done.at] the transfer may still be undone. */
    val WINDOW: Duration = Duration.ofMinutes(1)

    /**
     * Both ends are inclusive: done at 12:00:00 accepts up to 12:01:00 exactly. A clock earlier
     * than done.at refuses.
     */
    fun accepts(done: TransferState.Done, now: Instant): Boolean =
        !now.isBefore(done.at) && Duration.between(done.at, now) <= WINDOW

    fun outcome(reply: UndoReply): UndoOutcome = when (reply) {
        is UndoReply.Ok -> when {
            // This reads AllBack even when back is 0. Otherwise, back 2 and skipped 1 give
            // Partial(2, 3).
            reply.skipped == 0 -> UndoOutcome.AllBack
            // Nothing came back; the widget must not claim that the undo worked.
            reply.back == 0 -> UndoOutcome.Report(UndoReport.None)
            else -> UndoOutcome.Report(UndoReport.Partial(reply.back, reply.back + reply.skipped))
        }
        UndoReply.Unauthorized -> UndoOutcome.NoSession
        UndoReply.Unavailable -> UndoOutcome.Report(UndoReport.Network)
        UndoReply.Refused -> UndoOutcome.Report(UndoReport.Refused)
    }
}
