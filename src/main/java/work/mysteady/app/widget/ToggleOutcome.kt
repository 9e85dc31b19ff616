package work.mysteady.app.widget

/** The result of a task toggle. */
sealed class ToggleOutcome {
    /** @property version the task's version after the toggle, if known. */
    data class Done(val version: Int?) : ToggleOutcome()
    /** @property reason why the toggle failed. */
    data class Failed(val reason: ToggleFailure) : ToggleOutcome()
    /**
     * Used instead of Failed when there is no session; it carries no reason.
     */
    data object NoSession : ToggleOutcome()
}
