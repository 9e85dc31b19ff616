package work.mysteady.app.widget

/** The result of a transfer as the widget sees it. */
sealed class TransferOutcome {
    /** @property count how many tasks were moved.
     *  @property movesJson the applied moves, as JSON. */
    data class Moved(val count: Int, val movesJson: String) : TransferOutcome()
    /** Nothing was moved. */
    data object Empty : TransferOutcome()
    /**
     * Failed carries only NETWORK or REFUSED; a missing session is reported as NoSession instead.
     */
    data class Failed(val reason: TransferFailure) : TransferOutcome()
    data object NoSession : TransferOutcome()
}
