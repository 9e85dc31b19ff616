/*
 * Unit tests of the widgets' pure rules, mostly on one fixed December day in UTC: day picking,
 * WidgetModel's day view and states, layout, the phone-calendar merge, prefs, refresh planning,
 * the feed order, the rail and the snapshot stores' round trips. at builds an instant on that day,
 * event builds a server EventItem, and words supplies fixed labels so formatted text is
 * predictable.
 */
package work.mysteady.app.widget

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import work.mysteady.app.calendar.DeviceEventInstance

class WidgetRulesTest {
    private val utc = ZoneOffset.UTC
    private val day = LocalDate.parse("2026-12-16")
    private fun at(time: String, date: LocalDate = day) = Instant.parse("${date}T${time}:00Z")
    private fun event(id: String, start: Instant, end: Instant, allDay: Boolean = false) = EventItem(id, id, null, start, end, allDay)
    private val words = WidgetWords(Locale.ROOT, "All day", { "$it all day" }, { "until $it" }, { "until $it" }, "until midnight", "–24:00", { "$it meetings" })

    @Test
    fun aPickedDayIsReadBackWhileItIsThisMonthsAndPickedToday() {
        val picked = day.plusDays(3)
        // An encoded pick decodes back to the picked day and the day it was picked on. A bare date
        // without that pairing is rejected.
        assertEquals(picked to day, DayPick.decode(DayPick.encode(picked, day)))
        assertNull(DayPick.decode("2026-12-19"))
        // A pick holds only while the day it was made is still today and the pick is in this
        // month. Otherwise effective falls back to today.
        assertEquals(picked, DayPick.effective(picked, day, day))
        assertEquals(day.plusDays(1), DayPick.effective(picked, day, day.plusDays(1)))
        assertEquals(day, DayPick.effective(LocalDate.parse("2027-01-02"), day, day))
    }

    @Test
    fun theDayViewLeadsWithOneAllDayRowAndMarksTheNextMeeting() {
        val events = listOf(
            event("past", at("08:00"), at("09:00")),
            event("next", at("13:00"), at("14:00")),
            event("later", at("15:00"), at("16:00", day.plusDays(1))),
            event("holiday", at("00:00"), at("00:00", day.plusDays(1)), allDay = true),
        )
        val view = WidgetModel.dayView(events, day, at("12:00"), utc, words)
        assertEquals("4 meetings", view.countLabel)
        // The past meeting is dropped and the all-day event collapses into one leading row. The
        // 13:00 meeting is the nearest after noon, and the count still covers all four.
        assertEquals(listOf(WidgetModel.ALL_DAY_ID, "next", "later"), view.rows.map { it.id })
        assertEquals(listOf(false, true, false), view.rows.map { it.nearest })
        // later ends on the next day, so its sub shows the end date and it gets no time range.
        assertEquals("until 17 Dec", view.rows[2].sub)
        // Only a row that ends on the day shows its end as a range after the time.
        assertEquals(listOf(false, true, false), view.rows.map { it.range })
        // Dots fall on the 16th and on the 17th, into which later runs.
        assertEquals(setOf(16, 17), WidgetModel.monthDots(events, java.time.YearMonth.from(day), utc))
    }

    @Test
    fun theListStateReportsTheSessionThenLoadingThenTheDeviceCalendars() {
        // With nothing configured, a missing permission is still OK. Once configured, the
        // permission is checked before the selection, and the selection before a provider failure.
        assertEquals(DeviceCalendarState.OK, WidgetModel.deviceState(granted = false, selectedCalendars = 0, providerFailed = false, configured = false))
        assertEquals(DeviceCalendarState.NO_PERMISSION, WidgetModel.deviceState(false, 2, false, true))
        assertEquals(DeviceCalendarState.NONE_SELECTED, WidgetModel.deviceState(true, 0, true, true))
        assertEquals(DeviceCalendarState.PROVIDER_FAILED, WidgetModel.deviceState(true, 1, true, true))
        // A missing session wins, and a session without data is LOADING whatever the calendar
        // state.
        assertEquals(WidgetListState.NO_SESSION, WidgetModel.listState(false, true, DeviceCalendarState.NO_PERMISSION))
        assertEquals(WidgetListState.LOADING, WidgetModel.listState(true, false, DeviceCalendarState.NO_PERMISSION))
        // An empty incoming selection clears configured only when the permission is granted.
        // Without it, the previous value is kept.
        assertEquals(false, WidgetModel.nextConfigured(previous = true, incoming = emptySet(), granted = true))
        assertEquals(true, WidgetModel.nextConfigured(previous = true, incoming = emptySet(), granted = false))
    }

    @Test
    fun theDayBoundaryWaitsForThePinnedZonesMidnight() {
        val tokyo = ZoneId.of("Asia/Tokyo")
        // At 14:00 UTC it is 23:00 in Tokyo, so the pinned zone's midnight is an hour away, plus
        // five seconds. With the pinned zone equal to the device's, or no pinned zone, no extra
        // wait is planned.
        assertEquals(Duration.ofHours(1).plusSeconds(5), WidgetModel.dayBoundaryDelay(Instant.parse("2026-12-16T14:00:00Z"), tokyo, utc))
        assertNull(WidgetModel.dayBoundaryDelay(at("12:00"), utc, utc))
        assertNull(WidgetModel.dayBoundaryDelay(at("12:00"), null, tokyo))
    }

    @Test
    fun theLayoutFollowsTheSize() {
        // At 330 wide, 170 tall sets only the first flag and 400 tall sets all four. At 250 wide
        // the month is dropped.
        assertEquals(LayoutChoice(Arrangement.COLUMNS, true, false, false, false), WidgetLayout.choose(330f, 170f))
        assertEquals(LayoutChoice(Arrangement.STACK, true, true, true, true), WidgetLayout.choose(330f, 400f))
        assertEquals(Arrangement.NO_MONTH, WidgetLayout.choose(250f, 170f).arrangement)
        // The window reaches one day before the month starts and two days after it ends.
        assertEquals(LocalDate.parse("2026-11-30") to LocalDate.parse("2027-01-02"), WidgetLayout.fetchWindow(LocalDate.parse("2026-12-31")))
    }

    @Test
    fun phoneEventsJoinTheServersOnlyFromTheChosenCalendars() {
        val server = listOf(event("s", at("10:00"), at("11:00")))
        val phone = listOf(
            DeviceEventInstance("1", "7", "cal-1", " ", null, null, at("09:00").toEpochMilli(), at("09:30").toEpochMilli(), false, null, null, null, "confirmed"),
            DeviceEventInstance("2", "8", "cal-2", "x", null, null, 0, 1, false, null, null, null, "confirmed"),
            DeviceEventInstance("3", "9", "cal-1", "Off", null, null, at("00:00").toEpochMilli(), at("00:00", day.plusDays(1)).toEpochMilli(), true, null, null, null, "confirmed"),
        )
        val tokyo = ZoneId.of("Asia/Tokyo")
        // Only cal-1 events join. The blank title gets the fallback, and the all-day one is moved
        // to Tokyo's start of day and sorts first. Device ids combine the second field with the
        // start millis.
        val merged = DeviceEventMerge.merge(server, phone, setOf("cal-1"), tokyo, "(No title)")
        assertEquals(listOf("device:9:${at("00:00").toEpochMilli()}", "device:7:${at("09:00").toEpochMilli()}", "s"), merged.map { it.id })
        assertEquals(day.atStartOfDay(tokyo).toInstant(), merged[0].startsAt)
        assertEquals("(No title)", merged[1].title)
        // With no chosen calendars, replaceDevice leaves only the server events.
        assertEquals(listOf("s"), DeviceEventMerge.replaceDevice(merged, phone, emptySet(), tokyo, "").map { it.id })
    }

    @Test
    fun prefsParseLenientlyAndTheZoneFollowsTheMode() {
        // Trailing slashes go, ids are trimmed and deduplicated with blanks dropped, and an
        // unknown zone becomes null.
        val prefs = PrefsModel.parse("https://a.example//", "dark", "left", listOf(" 1 ", "", "1"), "Nowhere/City", "auto")
        assertEquals(PrefsModel("https://a.example", PrefsModel.Theme.DARK, PrefsModel.Handedness.LEFT, setOf("1"), null, PrefsModel.ZoneMode.AUTO), prefs)
        val tokyo = ZoneId.of("Asia/Tokyo")
        // AUTO follows the device zone. The default mode keeps the stored zone.
        assertEquals(utc, PrefsModel.DEFAULT.copy(zone = tokyo, zoneMode = PrefsModel.ZoneMode.AUTO).dayZone(utc))
        assertEquals(tokyo, PrefsModel.DEFAULT.copy(zone = tokyo).dayZone(utc))
    }

    @Test
    fun theRefreshDoesWhatThePlacedKindsShow() {
        // Everything needs meetings, tasks and feed, while Mixed needs only tasks and feed.
        assertEquals(WidgetRefresh.Plan(meetings = true, tasks = true, feed = true), WidgetRefresh.plan(false, false, everythingPlaced = true))
        assertEquals(WidgetRefresh.Plan(meetings = false, tasks = true, feed = true), WidgetRefresh.plan(false, false, mixedPlaced = true))
        assertEquals(false, WidgetRefresh.plan(false, false).dayBoundary)
        // With nothing placed there is no day-boundary work and no periodic refresh.
        assertEquals(false, WidgetRefresh.keepPeriodic(false, false))
    }

    @Test
    fun theFeedOrdersTheDayPinsClosedEntriesLastAndHoldsTappedTasks() {
        val tasks = listOf(
            WidgetTask("t1", "t1", TaskStatus.DONE, TaskStatus.DONE, 1, null, null, null, orderInDay = 0),
            WidgetTask("t2", "t2", TaskStatus.TODO, TaskStatus.TODO, 1, null, null, null, orderInDay = 2),
        )
        val errands = listOf(
            FeedErrand("e1", "e1", "", ErrandStatus.OPEN, day, null, 1, ""),
            FeedErrand("e2", "e2", "", ErrandStatus.DONE, day.minusDays(3), at("09:00"), 1, ""),
            FeedErrand("e3", "e3", "", ErrandStatus.OPEN, day.plusDays(1), null, 1, ""),
        )
        val notes = listOf(FeedNote("n1", "n1", null, day, 3, "", false), FeedNote("n2", "n2", null, day, 4, "", true))
        val feed = FeedArrangement.arranged(tasks, errands, notes, day, utc, at("12:00"))
        // Open entries of the day come first and closed ones last. e3, dated tomorrow, and n2,
        // whose last flag is true, are left out. The counts cover only the open entries.
        assertEquals(listOf("e1", "t2", "n1", "t1", "e2"), feed.map { it.id })
        assertEquals(MixedModel.Counts(tasks = 1, errands = 1, notes = 1), MixedModel.counts(feed))
        val held = tasks.map { if (it.id == "t1") it.copy(heldAt = at("12:00"), slot = 0) else it }
        // With heldAt set to now and slot 0, the done t1 is held at the top.
        assertEquals("t1", FeedArrangement.arranged(held, errands, notes, day, utc, at("12:00")).first().id)
        assertEquals(MixedModel.Due.Yesterday, MixedModel.due(day.minusDays(1), day))
        // 20:40 UTC is 21:40 in Prague in winter, and an unparsable timestamp gives an empty
        // string.
        assertEquals("21:40", MixedModel.noteTime("2026-12-16T20:40:00+00:00", ZoneId.of("Europe/Prague")))
        assertEquals("", MixedModel.noteTime("yesterday", utc))
    }

    @Test
    fun theRailCreatesForAFuturePickedDayOnly() {
        // Only a future pick is a creation target, a past pick's plate falls back to today, and
        // path adds the day as a query.
        assertEquals(day.plusDays(2), RailDay.target(day.plusDays(2), day))
        assertNull(RailDay.target(day.minusDays(2), day))
        assertEquals(day, RailDay.plate(day.minusDays(2), day))
        assertEquals("task/new?day=2026-12-18", RailDay.path("task", day.plusDays(2)))
    }

    @Test
    fun snapshotsSurviveTheirOwnFormat() {
        val snapshot = TaskSnapshot(
            day, at("12:00"),
            listOf(WidgetTask("a", "A", TaskStatus.DONE, TaskStatus.TODO, 3, day, "18:00", at("17:00"), pending = 1, pendingSince = at("11:59"))),
            TaskFailure("a", ToggleFailure.CONFLICT, TaskStatus.DONE), 2, TransferState.Done(1, """[{"id":"a"}]""", at("11:00"), UndoReport.Network),
        )
        // Each store's serialize and parse round trip keeps every field, including pending state,
        // the failure and the undo report.
        assertEquals(snapshot, TaskSnapshotStore.parse(TaskSnapshotStore.serialize(snapshot)))
        val feed = FeedSnapshot(day, at("12:00"), listOf(FeedErrand("e", "E", "Tom", ErrandStatus.FAILED, day, at("10:00"), 1, "c")), listOf(FeedNote("n", "N", null, day, 2, "c", true)))
        assertEquals(feed, FeedSnapshotStore.parse(FeedSnapshotStore.serialize(feed)))
        val events = Snapshot(listOf(EventItem("e", "E", null, at("10:00"), at("11:00"), false)), at("12:00"), true)
        assertEquals(events, SnapshotStore.parse(SnapshotStore.serialize(events)))
    }
}
