package work.mysteady.app.widget

/** The outcome of an overdue request. */
sealed class OverdueReply {
    /** Success, with the ids it carries. */
    data class Ok(val ids: List<String>) : OverdueReply()

    /**
     * The failures carry no ids. Only Ok has a list.
     */
    data object Unavailable : OverdueReply()

    data object Unauthorized : OverdueReply()

    data object Refused : OverdueReply()
}
