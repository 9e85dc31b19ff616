package work.mysteady.app.widget

/** Why a toggle failed, each reason with its [plate] flag. */
enum class ToggleFailure(val plate: Boolean) {
    /**
     * GONE and EXPIRED are the only reasons without the plate flag.
     */
    NETWORK(plate = true),
    REFUSED(plate = true),
    CONFLICT(plate = true),
    GONE(plate = false),
    EXPIRED(plate = false),
    LATE(plate = true),
}
