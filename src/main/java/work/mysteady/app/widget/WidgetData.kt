package work.mysteady.app.widget

import android.content.Context

/**
 * Widget data hygiene: clears the widgets' cached display state, the entry
 * snapshot and the offline task and feed mirrors.
 */
object WidgetData {
    /**
     * All three stores are opened on the application context, whatever context is passed in.
     */
    fun clearSnapshots(context: Context) {
        val app = context.applicationContext
        SnapshotStore(app).clear()
        TaskSnapshotStore(app).clear()
        FeedSnapshotStore(app).clear()
    }
}
