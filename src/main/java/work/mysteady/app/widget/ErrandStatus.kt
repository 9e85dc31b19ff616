package work.mysteady.app.widget

/**
 * Lifecycle status of an errand: open, done or failed.
 */
public enum class ErrandStatus {
    OPEN,
    DONE,
    FAILED,
    /**
     * The semicolon ends the entry list so the companion can follow.
     */
    ;

    public companion object {
        /** Parses a `status` value; null for an unknown one. */
        public fun parse(value: String): ErrandStatus? = when (value) {
            "open" -> OPEN
            "done" -> DONE
            "failed" -> FAILED
            else -> null
        }
    }
}
