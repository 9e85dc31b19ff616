package work.mysteady.app.keyboard

/**
 * Tracks the pane's height against the frames emitted during the show/hide animation, with
 * `onLayout` as a fallback while no animation runs.
 */
class KeyboardHeightTracker(
    private val perFrame: Boolean,
) {
    private var applied: Int? = null

    /**
     * True from the start of the insets animation until `onEnd`. The layout fallback stays quiet
     * while it runs.
     */
    var isRunning = false
        private set

    fun onStart() {
        isRunning = true
    }

    /**
     * In per-frame mode the start target is skipped, because onProgress applies every frame.
     */
    fun onAnimationStart(target: Int?): Int? = if (perFrame) null else target?.let(::apply)

    fun onProgress(
        frame: Int,
        end: Int? = null,
    ): Int? = if (perFrame) apply(frame) else end?.let(::apply)

    /**
     * Applies its target in both modes and re-enables the layout fallback.
     */
    fun onEnd(target: Int?): Int? {
        isRunning = false
        return target?.let(::apply)
    }

    /** The settled value from the layout pass, ignored while the animation runs. */
    fun onLayout(target: Int): Int? = if (isRunning) null else apply(target)

    /** Returns the height only when it differs from the last applied one. */
    private fun apply(target: Int): Int? {
        val previous = applied
        // Null means unchanged. The first value is always returned, since nothing was applied yet.
        if (previous != null && target == previous) return null
        applied = target
        return target
    }
}
