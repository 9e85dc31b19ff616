package work.mysteady.app.widget

import java.time.Duration
import java.time.Instant

/**
 * The toggle convention, kept apart from the transport that drives it so the
 * retry and the settle rules run under test.
 *
 * A conflict carrying a version retries exactly once with that version; a
 * conflict without one, or a second conflict, fails as CONFLICT. A task
 * already in the wanted state is Done on every attempt.
 */
object TaskToggle {

    /** A toggle whose tap is older than this has expired and is not sent. */
    val MAX_AGE: Duration = Duration.ofMinutes(1)

    /** The per-call timeout for a toggle PATCH. */
    val CALL_TIMEOUT: Duration = Duration.ofSeconds(30)

    /** The pure age gate: true when the tap is older than {@link MAX_AGE}. A
     *  missing tap time cannot be judged and never counts as expired. */
    fun expired(tappedAt: Instant?, now: Instant): Boolean =
        tappedAt != null && Duration.between(tappedAt, now) > MAX_AGE

    /** What the transport should do next after one patch answer. */
    sealed class Step {
        /** Settle: Done, NoSession, or Failed. */
        data class Finish(val outcome: ToggleOutcome) : Step()
        /** A conflict carrying a fresh version: patch once more with it. */
        data class Retry(val version: Int) : Step()
    }

    /**
     * One step of the convention. [retried] records whether the single
     * conflict retry has already been spent; [wanted] is the state the user
     * tapped toward, so a conflict that lands on it is Done.
     */
    fun next(reply: PatchReply, wanted: TaskStatus, retried: Boolean): Step = when (reply) {
        is PatchReply.Ok ->
            Step.Finish(ToggleOutcome.Done(reply.version))
        is PatchReply.Conflict -> when {
            // This check runs before the retry rule. A conflict already at the wanted state is
            // Done, even after the retry is spent, and it keeps the server's version.
            reply.status == wanted -> Step.Finish(ToggleOutcome.Done(reply.version))
            // Only an unspent retry with a known version patches again. Without a version, there
            // is nothing to retry against.
            !retried && reply.version != null -> Step.Retry(reply.version)
            else -> Step.Finish(ToggleOutcome.Failed(ToggleFailure.CONFLICT))
        }
        PatchReply.NotFound -> Step.Finish(ToggleOutcome.Failed(ToggleFailure.GONE))
        PatchReply.Unauthorized -> Step.Finish(ToggleOutcome.NoSession)
        PatchReply.Unavailable -> Step.Finish(ToggleOutcome.Failed(ToggleFailure.NETWORK))
        PatchReply.Refused -> Step.Finish(ToggleOutcome.Failed(ToggleFailure.REFUSED))
    }

    /**
     * Drive the convention to a settled outcome. The patch call is injected —
     * the worker binds it to {@link TasksRepository#patch}, tests to a script —
     * so both exchanges of the retry path run here.
     */
    fun run(
        wanted: TaskStatus,
        version: Int,
        patch: (Int) -> PatchReply,
    ): ToggleOutcome {
        // The first exchange uses the caller's version, and the single retry is still unspent.
        var step = next(patch(version), wanted, retried = false)
        while (step is Step.Retry) {
            // Passing retried = true means next can never return Retry again. This caps the loop
            // at one pass and the exchange at two patches.
            step = next(patch(step.version), wanted, retried = true)
        }
        // The loop exits only on a non-Retry step, and Step is sealed with two subclasses, so this
        // cast always holds.
        return (step as Step.Finish).outcome
    }
}
