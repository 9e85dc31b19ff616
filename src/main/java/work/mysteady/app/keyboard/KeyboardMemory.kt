package work.mysteady.app.keyboard

/**
 * The keyboard's height, as it was last settled per screen key.
 */
class KeyboardMemory(
    private val strip: Int,
) {
    companion object {
        /** The tolerated strip between the remembered and the live height, in dp. */
        const val STRIP_DP = 64

        /** The period of stability after which the height is persisted. */
        const val SETTLE_MS = 500L
    }

    private val settled = HashMap<String, Int>()
    private var holding: Pair<String, Int>? = null

    /**
     * The height the next opening of the keyboard should take on: the remembered one when it is
     * the same keyboard, otherwise [live].
     */
    fun atStart(
        key: String,
        live: Int,
        nav: Int,
    ): Int {
        // Any earlier hold is dropped first, so a hold lasts only for the opening that created it.
        holding = null
        if (live > nav) {
            val remembered = settled[key]
            // Example with strip 64: remembered 900 and live 860 is held; live 900 or live 800 is
            // not.
            if (remembered != null && sameKeyboard(remembered, live)) {
                holding = key to remembered
                return remembered
            }
        }
        return live
    }

    /**
     * Called from the layout. Keeps the held height while it still matches the live keyboard,
     * otherwise drops it and returns [live].
     */
    fun adjust(
        key: String,
        live: Int,
        nav: Int,
    ): Int {
        val (k, remembered) = holding ?: return live
        // The hold ends on another key, on a keyboard no taller than the navigation bar, or
        // outside the strip. Once dropped, it is not restored until the next atStart.
        if (k != key || live <= nav || !sameKeyboard(remembered, live)) {
            holding = null
            return live
        }
        return remembered
    }

    /**
     * The keyboard just seen has settled: remember [live] for [key] when it extends past the
     * navigation bar.
     */
    fun settle(
        key: String,
        live: Int,
        nav: Int,
    ): Int {
        holding = null
        // A height at or below the navigation bar leaves the earlier stored value in place.
        if (live > nav) settled[key] = live
        return live
    }

    /**
     * It is the same keyboard when the remembered height exceeds the live one by at most the strip.
     */
    private fun sameKeyboard(
        remembered: Int,
        live: Int,
    ): Boolean = remembered > live && remembered - live <= strip
}
