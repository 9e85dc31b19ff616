/*
 * Keeps each widget's picked day in private SharedPreferences under one key per widget id, stored
 * as DayPick's encoding of the pick plus the day it was made; reads go through DayPick.effective,
 * so a missing, unparsable or stale entry yields today.
 */
package work.mysteady.app.widget

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.time.LocalDate

internal class DayPicks(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun get(appWidgetId: Int, today: LocalDate): LocalDate {
        val decoded = DayPick.decode(prefs.getString(key(appWidgetId), null))
        return DayPick.effective(decoded?.first, decoded?.second, today)
    }

    /** Picking today, or nothing, clears the stored pick. */
    fun set(appWidgetId: Int, day: LocalDate?, today: LocalDate) {
        prefs.edit {
            // get returns today when the key is absent, so removing it gives the same result as
            // storing today.
            if (day == null || day == today) remove(key(appWidgetId))
            else putString(key(appWidgetId), DayPick.encode(day, today))
        }
    }

    fun remove(appWidgetIds: IntArray) {
        prefs.edit {
            appWidgetIds.forEach { remove(key(it)) }
        }
    }

    private fun key(id: Int) = "day_$id"

    private companion object {
        const val FILE = "steady_widget_day_pick"
    }
}
