package work.mysteady.app.widget

import java.time.DayOfWeek
import java.util.Locale

/** The first day of the week: Sunday for en and pt, Monday everywhere else. */
object WeekStart {
  /**
   * Only the language code counts, so every en or pt region, en_GB included, starts on Sunday.
   */
  fun of(locale: Locale): DayOfWeek =
      if (locale.language.lowercase() in SUNDAY_FIRST) DayOfWeek.SUNDAY
      else DayOfWeek.MONDAY

  /** Seven consecutive days from [first]. */
  fun days(first: DayOfWeek): List<DayOfWeek> = (0L..6L).map { day -> first.plus(day) }

  private val SUNDAY_FIRST = setOf("en", "pt")
}
