/*
 * Keeps the widget's settings and wake statistics in one private shared-preferences file, opened
 * through the application context. `save` writes a whole `PrefsModel` in one edit, and `load`
 * hands the raw stored values back to `PrefsModel.parse`. Wake accounting runs in order:
 * `markWakePending` sets a flag, `takeWakePending` reads and clears it, and its result goes to
 * `countWake`, which folds it into the stored counters through `WidgetModel`. Every write uses
 * `apply`, so it happens asynchronously.
 */
package work.mysteady.app.widget

import android.content.Context

class WidgetPrefs(context: Context) {
  private val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

  /**
   * The configured flag is worked out from the value stored before this edit. For example, an
   * empty selection without a grant keeps the old flag, while the same selection with a grant
   * clears it. A null zone removes the timezone key instead of writing one.
   */
  fun save(model: PrefsModel, granted: Boolean) {
    prefs.edit()
      .putString(KEY_API_BASE, model.apiBase)
      .putString(KEY_THEME, model.theme.name.lowercase())
      .putString(KEY_HANDEDNESS, model.handedness.name.lowercase())
      .putStringSet(KEY_DEVICE_CALENDARS, HashSet(model.deviceCalendarIds))
      .also { if (model.zone != null) it.putString(KEY_TIMEZONE, model.zone.id)
              else it.remove(KEY_TIMEZONE) }
      .putString(KEY_TIMEZONE_MODE, model.zoneMode.name.lowercase())
      .putBoolean(KEY_DEVICE_CONFIGURED,
        WidgetModel.nextConfigured(configured(), model.deviceCalendarIds, granted))
      .apply()
  }

  fun clearZone() {
    prefs.edit().remove(KEY_TIMEZONE).remove(KEY_TIMEZONE_MODE).apply()
  }

  /** Stores the app's language tag; returns true when it changed. */
  fun saveLocale(tag: String): Boolean {
    val changed = AppLocale.changed(prefs.getString(KEY_LOCALE, null), tag)
    if (changed) prefs.edit().putString(KEY_LOCALE, tag).apply()
    return changed
  }

  /** The last stored app locale tag, or null. */
  fun locale(): String? = prefs.getString(KEY_LOCALE, null)

  /**
   * This turns true once a save has stored an API base.
   */
  fun usedBefore(): Boolean = prefs.contains(KEY_API_BASE)

  fun load(): PrefsModel =
    PrefsModel.parse(
      prefs.getString(KEY_API_BASE, null),
      prefs.getString(KEY_THEME, null),
      prefs.getString(KEY_HANDEDNESS, null),
      prefs.getStringSet(KEY_DEVICE_CALENDARS, null),
      prefs.getString(KEY_TIMEZONE, null),
      prefs.getString(KEY_TIMEZONE_MODE, null)
    )

  fun configured(): Boolean = prefs.getBoolean(KEY_DEVICE_CONFIGURED, false)

  /** Tallies one wake; [changed] tells whether reading the calendar found a change. */
  fun countWake(pending: Boolean, changed: Boolean) {
    // If the wake is not pending, the counters come back equal to the stored ones, so no write
    // happens. For example, counters of 3 total and 1 idle, pending and unchanged, become 4 and 2.
    val counters = WidgetModel.countWake(wakeCounters(), pending, changed)
    if (counters == wakeCounters()) return
    prefs.edit()
      .putInt(KEY_WAKE_TOTAL, counters.total)
      .putInt(KEY_WAKE_IDLE, counters.idle)
      // The counters' window opens at the first counted wake.
      .also { e -> if (!prefs.contains(KEY_WAKE_SINCE)) e.putLong(KEY_WAKE_SINCE, System.currentTimeMillis()) }
      .apply()
  }

  /** Marks a wake as pending; [takeWakePending] consumes the mark. */
  fun markWakePending() = prefs.edit().putBoolean(KEY_WAKE_PENDING, true).apply()

  fun takeWakePending(): Boolean {
    // The mark is reported as true at most once, because it is cleared before returning.
    if (!prefs.getBoolean(KEY_WAKE_PENDING, false)) return false
    prefs.edit().putBoolean(KEY_WAKE_PENDING, false).apply()
    return true
  }

  fun wakeCounters(): WakeCounters =
    WakeCounters(total = prefs.getInt(KEY_WAKE_TOTAL, 0), idle = prefs.getInt(KEY_WAKE_IDLE, 0))

  /** When the counters started, in epoch milliseconds; 0 when never. */
  fun wakeSince(): Long = prefs.getLong(KEY_WAKE_SINCE, 0L)

  private companion object {
    // Renaming this file or any key below leaves the values already stored unread.
    const val FILE = "steady_widget"
    const val KEY_API_BASE = "apiBase"
    const val KEY_THEME = "theme"
    const val KEY_HANDEDNESS = "handedness"
    const val KEY_LOCALE = "locale"
    const val KEY_DEVICE_CALENDARS = "deviceCalendarIds"
    const val KEY_DEVICE_CONFIGURED = "deviceCalendarsConfigured"
    const val KEY_TIMEZONE = "timezone"
    const val KEY_TIMEZONE_MODE = "timezoneMode"
    const val KEY_WAKE_PENDING = "wakePending"
    const val KEY_WAKE_TOTAL = "wakeTotal"
    const val KEY_WAKE_IDLE = "wakeIdle"
    const val KEY_WAKE_SINCE = "wakeSince"
  }
}
