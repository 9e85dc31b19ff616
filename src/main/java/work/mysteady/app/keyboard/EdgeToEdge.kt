package work.mysteady.app.keyboard

/**
 * Whether edge-to-edge is enforced: never below Android 15, always on Android 16 with a target of 36,
 * otherwise unless the app opted out.
 */
object EdgeToEdge {
    private const val VANILLA_ICE_CREAM = 35
    private const val BAKLAVA = 36

    fun enforced(
        sdk: Int,
        targetSdk: Int,
        optedOut: Boolean,
    ): Boolean =
        when {
            sdk < VANILLA_ICE_CREAM -> false
            // Checked before the opt-out, so opting out has no effect once both device and target
            // reach 36.
            sdk >= BAKLAVA && targetSdk >= BAKLAVA -> true
            else -> !optedOut
        }
}
