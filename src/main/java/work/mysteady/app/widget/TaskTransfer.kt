package work.mysteady.app.widget

import java.time.Duration
import java.time.Instant

/**
 * Carry-overdue, kept apart from the transport so the age gate and the empty
 * handling run under test.
 *
 * The payload is at most the first [BATCH] overdue ids of the fetch, and an
 * empty result is not an error but Empty.
 */
object TaskTransfer {

    /** The most overdue ids sent in one transfer. */
    const val BATCH = 200

    /** Carry's freshness window is the toggle's. */
    val MAX_AGE: Duration = TaskToggle.MAX_AGE

    /** Expired under the toggle's rule. */
    fun expired(tappedAt: Instant?, now: Instant): Boolean = TaskToggle.expired(tappedAt, now)

    /**
     * Read the overdue set and move it, mapping both replies onto one
     * [TransferOutcome].
     */
    fun run(
        fetchOverdue: () -> OverdueReply,
        post: (List<String>) -> TransferReply,
    ): TransferOutcome = when (val overdue = fetchOverdue()) {
        is OverdueReply.Ok -> {
            // Only the first BATCH ids are sent. For example, 250 overdue ids send 200 and leave
            // 50 out.
            val ids = overdue.ids.take(BATCH)
            // Nothing fetched, nothing to send — a transfer is never issued
            // with an empty payload.
            if (ids.isEmpty()) TransferOutcome.Empty
            else when (val result = post(ids)) {
                is TransferReply.Ok -> if (result.count == 0) TransferOutcome.Empty
                    else TransferOutcome.Moved(result.count, result.movesJson)
                // A zero count from the server also maps to Empty, so Moved always carries a
                // positive count.
                TransferReply.Unauthorized -> TransferOutcome.NoSession
                TransferReply.Unavailable -> TransferOutcome.Failed(TransferFailure.NETWORK)
                TransferReply.Refused -> TransferOutcome.Failed(TransferFailure.REFUSED)
            }
        }
        // Fetch replies map exactly like post replies, so the outcome does not show which call
        // failed.
        OverdueReply.Unauthorized -> TransferOutcome.NoSession
        OverdueReply.Unavailable -> TransferOutcome.Failed(TransferFailure.NETWORK)
        OverdueReply.Refused -> TransferOutcome.Failed(TransferFailure.REFUSED)
    }
}
