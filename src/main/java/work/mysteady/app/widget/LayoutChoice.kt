package work.mysteady.app.widget

/** Выбранная раскладка виджета. */
data class LayoutChoice(
    val arrangement: Arrangement,
    val showCount: Boolean,
    val showTomorrow: Boolean,
    val railGrouped: Boolean,
    val pickDay: Boolean,
)
