package work.mysteady.app.keyboard

/**
 * The pane's target height. The keyboard surface is `imeInset` minus the `navigationBars` inset.
 */
object KeyboardHeight {
    /** Occupy the full free height. */
    const val FULL = -1

    /**
     * The height the pane must take, or [FULL] when the keyboard does not extend past the navigation
     * bar.
     */
    fun target(
        parentHeight: Int,
        ime: Int,
        nav: Int,
    ): Int {
        val inset = ime - nav
        // Example: parent 2000, ime 900, nav 100 gives 1200; a negative result is clamped to 0.
        return if (inset <= 0) FULL else (parentHeight - inset).coerceAtLeast(0)
    }
}
