package work.mysteady.app.widget

/** The reply received for a transfer request. */
sealed class TransferReply {
    data class Ok(val count: Int, val movesJson: String) : TransferReply()
    /**
     * Only Ok carries data; the other replies are bare outcomes.
     */
    data object Refused : TransferReply()
    data object Unauthorized : TransferReply()
    data object Unavailable : TransferReply()
}
