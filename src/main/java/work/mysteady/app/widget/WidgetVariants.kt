package work.mysteady.app.widget

import android.content.Context
import android.content.SharedPreferences

/**
 * Per-instance widget variant persistence: a flat id-to-variant map in its own preferences file.
 */
class WidgetVariants(context: Context) {

    /**
     * Uses the application context so this object never keeps a shorter-lived caller context
     * alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * The stored variant for [appWidgetId], or null if the widget has no entry.
     */
    operator fun get(appWidgetId: Int): WidgetVariant? =
        prefs.getString(key(appWidgetId), null)?.let(WidgetVariant::parse)

    operator fun set(appWidgetId: Int, variant: WidgetVariant) {
        prefs.edit().putString(key(appWidgetId), variant.key).apply()
    }

    /** Drops stored variants for the removed widget ids. */
    fun remove(appWidgetIds: IntArray) {
        // All removals share one editor and one asynchronous apply.
        prefs.edit().apply { appWidgetIds.forEach { remove(key(it)) } }.apply()
    }

    /**
     * Each widget id gets its own key; for example, id 42 is stored under "variant_42".
     */
    private fun key(appWidgetId: Int): String = "variant_$appWidgetId"

    private companion object {
        const val FILE = "steady_widget_variants"
    }
}
