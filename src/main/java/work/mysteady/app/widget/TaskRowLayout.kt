package work.mysteady.app.widget

/** Layout measures for the widget task row. */
object TaskRowLayout {
    const val TAP_MIN = 44
    const val CIRCLE = 22
    const val RAIL_GAP = 10
    const val CARD_PADDING = 12
    const val GAP = 10
    // Left-handed rows use the rail gap as lead, others the card padding.
    fun lead(handedness: PrefsModel.Handedness) = if (handedness == PrefsModel.Handedness.LEFT) RAIL_GAP else CARD_PADDING
    /**
     * Lead 10 gives gap 12, lead 12 gives 10, so lead plus gap stays 22 (the circle size), with a
     * floor of 10.
     */
    fun gap(lead: Int) = maxOf(GAP, CIRCLE - lead)
}
