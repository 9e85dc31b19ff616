package work.mysteady.app.widget

/** The day's two numbers: the total, and how many of them were idle. */
data class WakeCounters(val total: Int, val idle: Int)
