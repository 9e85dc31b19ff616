package work.mysteady.app.widget

/**
 * Read model for the 本日 pane: the days carrying dots, today's and
 * tomorrow's views, the list state and an optional picked day.
 */
class DayTopView(
    val dots: Set<Int>,
    val day: DayView,
    val tomorrow: DayView,
    val state: WidgetListState,
    val picked: DayView? = null,
)
