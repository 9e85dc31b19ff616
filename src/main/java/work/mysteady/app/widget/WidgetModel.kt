package work.mysteady.app.widget

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure functions over the widget's events and settings, so each one can be checked without a
 * device.
 */
object WidgetModel {
    /** The id of the one row that stands for the day's untimed events. */
    const val ALL_DAY_ID = "all-day"

    /**
     * An en dash placed before the end time of a timed row, as in "–10:30".
     */
    private const val RANGE_DASH = "–"

    /** At most this many rows are shown next to a warning. */
    const val ROWS_WITH_WARNING = 3

    /**
     * Joins the parts of a row's title or detail.
     */
    private const val SEPARATOR = " · "

    /**
     * take returns the whole list when it holds fewer rows than the limit.
     */
    fun rowsWithWarning(rows: List<MeetingRow>): List<MeetingRow> = rows.take(ROWS_WITH_WARNING)

    /** The wake counters as one readable phrase, covering the given number of hours. */
    fun wakeSummary(counters: WakeCounters, hours: Long): String =
        if (counters.total == 0) {
            "Побудок календаря не было"
        } else {
            "Побудки календаря: ${counters.total}, впустую ${counters.idle}, за $hours ч"
        }

    /**
     * How long until the profile zone's next midnight, or null when there is nothing to wait
     * for.
     */
    fun dayBoundaryDelay(now: Instant, profile: ZoneId?, device: ZoneId): Duration? {
        // Without a profile zone the device's own day boundary applies.
        profile ?: return null
        // With the same rules as the device, the device's own midnight is the profile's too.
        if (profile.rules == device.rules) return null
        // atStartOfDay picks the first valid time when a zone skips midnight. For example, at
        // 23:00 profile time the delay is one hour and five seconds.
        val next = now.atZone(profile).toLocalDate().plusDays(1)
            .atStartOfDay(profile).toInstant()
        // A few seconds past midnight, so the new day has surely begun.
        return Duration.between(now, next).plusSeconds(5)
    }

    /** One wake tallied; only a pending wake counts, and it is idle when nothing changed. */
    fun countWake(previous: WakeCounters, pending: Boolean, changed: Boolean): WakeCounters {
        // Counters stay equal here, which lets callers skip a write.
        if (!pending) return previous
        return WakeCounters(
            total = previous.total + 1,
            idle = previous.idle + if (changed) 0 else 1,
        )
    }

    /**
     * The visible content of the events, independent of their order and free of the event id.
     */
    fun visibleFingerprint(events: List<EventItem>): String =
        events.map { "${it.startsAt}|${it.endsAt}|${it.title}|${it.location ?: ""}|${it.allDay}" }
            .sorted().joinToString("\n")

    /**
     * Whether the device-calendars flag is set after this save: any selection sets it, an empty
     * selection clears it only while permission is granted.
     */
    fun nextConfigured(previous: Boolean, incoming: Set<String>, granted: Boolean): Boolean = when {
        // Any selection wins. An empty selection made without a grant keeps the previous flag.
        incoming.isNotEmpty() -> true
        granted -> false
        else -> previous
    }

    /** The state of device-calendar access that decides the list. */
    fun deviceState(
        granted: Boolean,
        selectedCalendars: Int,
        providerFailed: Boolean,
        configured: Boolean,
    ) = when {
        // Without a grant and without configured device calendars there is nothing missing.
        !granted && !configured -> DeviceCalendarState.OK
        // The order matters: a missing grant is reported before an empty selection or a provider
        // failure.
        !granted -> DeviceCalendarState.NO_PERMISSION
        selectedCalendars == 0 -> DeviceCalendarState.NONE_SELECTED
        providerFailed -> DeviceCalendarState.PROVIDER_FAILED
        else -> DeviceCalendarState.OK
    }

    /**
     * Session and snapshot come first, so device problems show only once there is data to list.
     */
    fun listState(hasSession: Boolean, hasSnapshot: Boolean, device: DeviceCalendarState) = when {
        !hasSession -> WidgetListState.NO_SESSION
        !hasSnapshot -> WidgetListState.LOADING
        device == DeviceCalendarState.NO_PERMISSION -> WidgetListState.NO_PERMISSION
        device == DeviceCalendarState.NONE_SELECTED -> WidgetListState.NONE_SELECTED
        device == DeviceCalendarState.PROVIDER_FAILED -> WidgetListState.PROVIDER_FAILED
        else -> WidgetListState.READY
    }

    /**
     * For example, "5 Mar" in an English locale.
     */
    fun shortDate(day: LocalDate, locale: Locale): String =
        DateTimeFormatter.ofPattern("d MMM", locale).format(day)

    /** The standalone month name with its first letter capitalized. */
    fun monthTitle(month: YearMonth, locale: Locale): String =
        DateTimeFormatter.ofPattern("LLLL", locale).format(month.atDay(1))
            .replaceFirstChar { it.titlecase(locale) }

    fun lastDay(e: EventItem, zone: ZoneId): LocalDate {
        val endDate = e.endsAt.atZone(zone).toLocalDate()
        val startDate = e.startsAt.atZone(zone).toLocalDate()
        // An all-day end, or a timed end exactly at midnight, is exclusive: the event does not
        // occupy that day.
        val end = e.endsAt.atZone(zone)
        // An all-day event from 5 March 00:00 to 6 March 00:00 ends on 5 March. A zero-length
        // event at midnight keeps its day, because its end date equals its start date.
        val exclusive = endDate > startDate &&
            (e.allDay || end.toLocalTime() == LocalTime.MIDNIGHT)
        val day = if (exclusive) endDate.minusDays(1) else endDate
        // A span always holds at least its start day.
        return if (day < startDate) startDate else day
    }

    /** Whether the event overlaps the day at all. */
    fun coversDay(e: EventItem, day: LocalDate, zone: ZoneId): Boolean =
        e.startsAt.atZone(zone).toLocalDate() <= day && day <= lastDay(e, zone)

    /** The days of the month that any event overlaps. */
    fun monthDots(events: List<EventItem>, month: YearMonth, zone: ZoneId): Set<Int> =
        (1..month.lengthOfMonth())
            .filterTo(hashSetOf()) { d ->
                val day = month.atDay(d)
                // Each day checks every event, so the cost is the month's length times the event
                // count.
                events.any { coversDay(it, day, zone) }
            }

    /**
     * The rows of one day in start order. Untimed events share one leading row; the first
     * upcoming timed event is marked nearest.
     */
    fun dayView(
        events: List<EventItem>,
        day: LocalDate,
        now: Instant,
        zone: ZoneId,
        words: WidgetWords,
    ): DayView {
        val dated = events.filter { coversDay(it, day, zone) }.sortedBy { it.startsAt }
        // An event ending exactly at now counts as ended.
        val upcoming = dated.filter { it.endsAt > now }
        // When every event has ended, the whole day is shown.
        val rows = upcoming.ifEmpty { dated }
        val timed = rows.filter { !timeless(it, day, zone) }
        val untimed = rows.filter { timeless(it, day, zone) }
        // Taken from the upcoming events, not the rows, so when every event has ended no row is
        // nearest.
        val current = upcoming.firstOrNull { !timeless(it, day, zone) }?.id

        val entries = mutableListOf<MeetingRow>()
        // The all-day row always leads the timed rows.
        if (untimed.isNotEmpty()) entries.add(allDayRow(untimed, day, zone, words))
        for (e in timed) entries.add(row(e, day, zone, nearest = e.id == current, words = words))

        // The count covers all of the day's events, not only the rows shown.
        return DayView(
            shortDate(day, words.locale),
            words.meetingCount(dated.size),
            entries,
        )
    }

    /** The view of the day after [today]. */
    fun tomorrowView(
        events: List<EventItem>,
        today: LocalDate,
        now: Instant,
        zone: ZoneId,
        words: WidgetWords,
    ): DayView = otherDayView(events, today.plusDays(1), now, zone, words)

    /** The view of a day other than today: no row is marked nearest. */
    fun otherDayView(
        events: List<EventItem>,
        day: LocalDate,
        now: Instant,
        zone: ZoneId,
        words: WidgetWords,
    ): DayView {
        // The source view may mark a nearest row when day is today; it is cleared here.
        val source = dayView(events, day, now, zone, words)
        val rows = source.rows.map {
            it.copy(
                nearest = false,
            )
        }
        return source.copy(rows = rows)
    }

    /** An all-day event, or a timed one that runs through the whole day. */
    private fun timeless(e: EventItem, day: LocalDate, zone: ZoneId): Boolean =
        e.allDay ||
            (
                day > e.startsAt.atZone(zone).toLocalDate() &&
                    e.endsAt.atZone(zone).toLocalDate() > day
                )

    /** The one row for all untimed events: their count, or for a single event when it ends. */
    private fun allDayRow(untimed: List<EventItem>, day: LocalDate, zone: ZoneId, words: WidgetWords): MeetingRow {
        val detail = if (untimed.size > 1) {
            words.allDayCount(untimed.size)
        } else {
            // For an all-day event, until gives null and the detail is the all-day word alone.
            listOfNotNull(words.allDay, until(untimed[0], day, zone, words)).joinToString(SEPARATOR)
        }
        // The time is empty because the row covers the whole day.
        return MeetingRow(
            ALL_DAY_ID,
            "",
            untimed.joinToString(SEPARATOR) { it.title },
            detail,
            nearest = false,
            allDay = true,
        )
    }

    /** When a timed event ends, seen from the given day; null for all-day events. */
    private fun until(e: EventItem, day: LocalDate, zone: ZoneId, words: WidgetWords): String? {
        if (e.allDay) return null
        val end = lastDay(e, zone)
        // On earlier days of a multi-day event, the end date is shown instead of the end time.
        return if (day < end) {
            words.untilDate(shortDate(end, words.locale))
        } else {
            untilTime(e.endsAt.atZone(zone).toLocalTime(), words)
        }
    }

    /** A timed event's row; on days before its last one it shows the end date instead of the end time. */
    private fun row(e: EventItem, day: LocalDate, zone: ZoneId, nearest: Boolean, words: WidgetWords): MeetingRow {
        val start = e.startsAt.atZone(zone)
        val end = e.endsAt.atZone(zone)
        val endDay = lastDay(e, zone)
        // On a later day of a span, the row starts at midnight.
        val time = if (day > start.toLocalDate()) "00:00" else hhmm(start.toLocalTime())
        val endTime = end.toLocalTime()
        val endsOnCurrentDay = day == endDay
        val endDetail = if (!endsOnCurrentDay) {
            words.untilDate(shortDate(endDay, words.locale))
        } else if (endTime.hour == 0 && endTime.minute == 0) {
            words.rangeMidnight
        } else {
            "$RANGE_DASH${hhmm(endTime)}"
        }
        return MeetingRow(
            id = e.id,
            time = time,
            title = e.title,
            sub = listOfNotNull(
                endDetail,
                e.location?.takeIf { it.isNotBlank() },
            ).joinToString(SEPARATOR),
            nearest = nearest,
            range = endsOnCurrentDay,
        )
    }

    /**
     * Locale.ROOT keeps ASCII digits whatever the display locale.
     */
    private fun hhmm(t: LocalTime) = String.format(Locale.ROOT, "%02d:%02d", t.hour, t.minute)

    private fun untilTime(t: LocalTime, words: WidgetWords) =
        if (t.hour == 0 && t.minute == 0) words.untilMidnight else words.untilTime(hhmm(t))
}
