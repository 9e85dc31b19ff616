package work.mysteady.app.widget

/**
 * Geometry of the quick-actions panel: a fixed button size and padding per size class, and the quadrant a box
 * of buttons is centered in.
 */
object QuickLayout {

    /**
     * Geometry at one size, in dp. [padding] is the room between the panel's edge and the box, applied on both
     * sides.
     */
    data class Spec(val button: Int, val padding: Int)

    /** Smaller side, in dp, from which the big spec applies. */
    const val BIG_FROM = 130

    val NORMAL = Spec(button = 44, padding = 4)
    val BIG = Spec(button = 52, padding = 10)

    /**
     * The smaller side decides, so a wide but short panel keeps NORMAL. Exactly 130 dp already
     * gets BIG.
     */
    fun spec(widthDp: Float, heightDp: Float): Spec =
        if (minOf(widthDp, heightDp) >= BIG_FROM) BIG else NORMAL

    /**
     * Width and height of one quadrant at this panel size: half the span left after the padding on both sides.
     */
    fun quarter(widthDp: Float, heightDp: Float): Pair<Float, Float> {
        val spec = spec(widthDp, heightDp)
        val edge = spec.padding * 2
        // For example, 200×120 dp is NORMAL, edge 8, giving a quadrant of 96×56 dp.
        return (widthDp - edge) / 2f to (heightDp - edge) / 2f
    }

    /** The box's corner radius, in dp. */
    const val RADIUS = 24
}
