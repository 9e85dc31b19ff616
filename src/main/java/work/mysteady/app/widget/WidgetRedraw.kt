package work.mysteady.app.widget

import android.content.Context

/** Redraw the task widgets, including the Everything widget. */
suspend fun redrawTaskWidgets(context: Context) {
    TasksWidget.redraw(context)
    MixedWidget.redraw(context)
    EverythingWidget.redraw(context)
}

/** Redraw the meeting widgets, including the Everything widget. */
suspend fun redrawMeetingWidgets(context: Context) {
    SteadyWidget.redraw(context)
    EverythingWidget.redraw(context)
}

/** Redraw the meeting and task widgets, then the quick widget. */
suspend fun redrawAllWidgets(context: Context) {
    // EverythingWidget is redrawn twice here, once by each helper, and QuickWidget always goes
    // last.
    redrawMeetingWidgets(context)
    redrawTaskWidgets(context)
    QuickWidget.redraw(context)
}
