package work.mysteady.app.widget

/** A status tag of a task row: its kind and the text it shows. */
data class TaskTag(val kind: Kind, val text: String) {
    /**
     * Each tag has exactly one kind, shown alongside its text.
     */
    enum class Kind { DEADLINE, OVERDUE, REMINDER }
}
