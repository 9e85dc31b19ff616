package work.mysteady.app.widget

/**
 * Outcome of one PATCH request as plain data.
 */
sealed class PatchReply {
    /** Accepted. [version] is the task's new version, if the reply carried one. */
    data class Ok(val version: Int?) : PatchReply()
    /** The task changed since it was read; carries its current status and version. */
    data class Conflict(val status: TaskStatus?, val version: Int?) : PatchReply()
    /**
     * The remaining outcomes carry no payload, so each is one shared instance.
     */
    data object Unauthorized : PatchReply()
    data object NotFound : PatchReply()
    data object Refused : PatchReply()
    data object Unavailable : PatchReply()
}
