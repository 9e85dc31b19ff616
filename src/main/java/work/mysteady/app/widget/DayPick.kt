package work.mysteady.app.widget

import java.time.LocalDate
import java.time.YearMonth

/**
 * The rule for which day a widget shows, kept free of Android.
 */
internal object DayPick {
    /**
     * What the widget shows: the picked day, but only if it was picked today and
     * lies in the current month; otherwise today.
     */
    fun effective(picked: LocalDate?, pickedOn: LocalDate?, today: LocalDate): LocalDate {
        if (picked == null || pickedOn != today) return today
        if (YearMonth.from(picked) != YearMonth.from(today)) return today
        return picked
    }

    internal fun encode(picked: LocalDate, pickedOn: LocalDate): String = "$picked@$pickedOn"

    /** Reads back what [encode] wrote; anything unparsable gives null. */
    internal fun decode(raw: String?): Pair<LocalDate, LocalDate>? {
        val parts = raw?.split('@') ?: return null
        if (parts.size != 2) return null
        return runCatching { LocalDate.parse(parts[0]) to LocalDate.parse(parts[1]) }.getOrNull()
    }
}
