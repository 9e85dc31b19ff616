/*
 * Two task states keyed by JSON wire strings; unknown or null text parses to null.
 */
package work.mysteady.app.widget

enum class TaskStatus(val wire: String) {
    TODO("todo"),
    DONE("done");

    fun flipped(): TaskStatus = if (this == DONE) TODO else DONE

    companion object {
        fun parse(value: String?): TaskStatus? = values().firstOrNull { it.wire == value }
    }
}
