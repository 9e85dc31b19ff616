/*
 * Pins down the pure rules of DeviceCalendarWriteModel and DeviceCalendarModel without an Android
 * runtime: whether a write may happen, how a draft becomes a provider row, how guest and reminder
 * lists are merged, when one occurrence may be edited, and which provider rows are usable. The
 * draft helper builds a baseline event with a padded title and a blank description; tests vary
 * only its times, all-day flag and recurrence rule.
 */
package work.mysteady.app.calendar

import android.provider.CalendarContract.Events
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DeviceCalendarRulesTest {
    /**
     * One day in milliseconds.
     */
    private val day = 86_400_000L

    private fun draft(begin: Long, end: Long, allDay: Boolean = false, rrule: String? = null) = DeviceEventDraft(
        calendarId = 1, title = "  Walk ", description = " ", location = null, beginMs = begin, endMs = end,
        allDay = allDay, timezone = "Europe/Prague", rrule = rrule, availabilityBusy = null, attendees = emptyList(),
        reminderMinutes = null, visibility = null,
    )

    @Test
    fun theGateRefusesReadOnlyCalendarsAndOthersEventsUnlessGuestsMayModify() {
        // Access level 200 is refused whatever else is passed. At 700 the organizer is compared
        // trimmed and ignoring case, and a blank organizer counts as the caller's own. Someone
        // else's event is allowed only when the last argument is 1; with null it is refused.
        assertEquals(WriteGate.ReadonlyCalendar, DeviceCalendarWriteModel.gate(200, null, "me@x.com", 1))
        assertEquals(WriteGate.Allowed, DeviceCalendarWriteModel.gate(700, " ME@x.com ", "me@x.com", 0))
        assertEquals(WriteGate.Allowed, DeviceCalendarWriteModel.gate(700, "", "me@x.com", null))
        assertEquals(WriteGate.NotOrganizer, DeviceCalendarWriteModel.gate(700, "boss@x.com", "me@x.com", null))
        assertEquals(WriteGate.Allowed, DeviceCalendarWriteModel.gate(700, "boss@x.com", "me@x.com", 1))
    }

    @Test
    fun aRowAlignsAllDayEventsToUtcDaysAndStoresASeriesByDuration() {
        // An end before the start is raised to the start (5000, 1000 gives 5000). The title is
        // trimmed, and a blank description becomes null.
        val timed = DeviceCalendarWriteModel.row(draft(5_000, 1_000))
        assertEquals(5_000L, timed.dtEnd)
        assertEquals("Walk", timed.title)
        assertNull(timed.description)
        // An all-day event from 1 h to 2 h into day one is widened to the whole UTC day: start
        // day, end 2 × day, timezone "UTC".
        val allDay = DeviceCalendarWriteModel.row(draft(day + 3_600_000, day + 7_200_000, allDay = true))
        assertEquals(day to 2 * day, allDay.dtStart to allDay.dtEnd)
        assertEquals("UTC", allDay.timezone)
        // A recurring row has no dtEnd. Its length goes into duration instead: 5,400,000 ms is
        // PT5400S. The rrule is trimmed.
        val series = DeviceCalendarWriteModel.row(draft(0, 5_400_000, rrule = " FREQ=DAILY "))
        assertEquals(Triple(null, "PT5400S", "FREQ=DAILY"), Triple(series.dtEnd, series.duration, series.rrule))
        // 90,000,000 ms is 25 hours, which an all-day duration rounds up to two days.
        assertEquals("P2D", DeviceCalendarWriteModel.duration(0, 90_000_000, allDay = true))
        // Flooring goes toward negative infinity, so −1 ms lands on −day. With both arguments 0,
        // ceilToUtcDay still gives one whole day, not zero.
        assertEquals(-day, DeviceCalendarWriteModel.floorToUtcDay(-1))
        assertEquals(day, DeviceCalendarWriteModel.ceilToUtcDay(0, 0))
    }

    @Test
    fun guestsAreDedupedAndTheChangeNeverDropsTheOrganizer() {
        // Addresses are trimmed and deduplicated ignoring case, the first spelling is kept, and
        // blank entries are dropped.
        assertEquals(listOf("Ana@x.com"), DeviceCalendarWriteModel.attendees(listOf(" Ana@x.com", "ana@X.com ", "  ")))
        val existing = listOf(DeviceAttendee(1, "boss@x.com", 1, 2), DeviceAttendee(2, "ana@x.com", 0, 1), DeviceAttendee(3, "bob@x.com", 0, 1))
        // The organizer row stays even though the new list omits it. The second guest matches
        // ignoring case and is kept. Row 3 is removed, and the one new address is added.
        assertEquals(AttendeeChange(listOf(3L), listOf("eve@x.com")), DeviceCalendarWriteModel.attendeeChange(existing, listOf("ANA@x.com", "eve@x.com")))
    }

    @Test
    fun remindersKeepTheirMethodsAndAnAbsentListLeavesThemAlone() {
        val existing = listOf(DeviceReminder(10, 2), DeviceReminder(10, 1))
        // 10 takes method 2 from the first existing reminder of 10 minutes, the negative minute
        // value is dropped, and 0 is kept with method 1.
        assertEquals(listOf(DeviceReminder(10, 2), DeviceReminder(0, 1)), DeviceCalendarWriteModel.carryMethods(listOf(10, -5, 0), existing))
        // A null list means reminders are left alone: the plan is null and the reader is never
        // called, since calling it would throw. An empty list plans the removal of every reminder.
        assertNull(DeviceCalendarWriteModel.reminderPlan(null) { error("not read") })
        assertEquals(emptyList<DeviceReminder>(), DeviceCalendarWriteModel.reminderPlan(emptyList()) { existing })
    }

    @Test
    fun anOccurrenceIsEditableOnlyInASyncedSeries() {
        // A blank rrule is NOT_SERIES. A sync id allows the edit even on a LOCAL account. Without
        // one, a LOCAL account gives LOCAL, and an empty sync id on another account gives
        // UNSYNCED.
        assertEquals(InstanceEdit.NOT_SERIES, DeviceCalendarWriteModel.instanceEdit(" ", "s", null))
        assertEquals(InstanceEdit.ALLOWED, DeviceCalendarWriteModel.instanceEdit("FREQ=DAILY", "s", "LOCAL"))
        assertEquals(InstanceEdit.LOCAL, DeviceCalendarWriteModel.instanceEdit("FREQ=DAILY", null, "LOCAL"))
        assertEquals(InstanceEdit.UNSYNCED, DeviceCalendarWriteModel.instanceEdit("FREQ=DAILY", "", "com.google"))
        val master = SeriesRef("FREQ=DAILY", "s", null)
        // An exception row without its own recurrence is judged by its master series. When it
        // names an original event but no master is found, the result is NOT_SERIES even though the
        // row itself has an rrule.
        assertEquals(InstanceEdit.ALLOWED, DeviceCalendarWriteModel.instanceEditOf(null, null, null, originalId = 2, master = master))
        assertEquals(InstanceEdit.NOT_SERIES, DeviceCalendarWriteModel.instanceEditOf("FREQ=DAILY", "s", null, originalId = 2, master = null))
    }

    @Test
    fun anExceptionRowCarriesItsSlotAndADurationAndKeepsUnsetFieldsOut() {
        val row = DeviceCalendarWriteModel.row(draft(1_000, 1_000))
        // Even a zero-length timed row gets the duration PT1S. Fields left unset, such as
        // availability and visibility, stay out, and every key written is in
        // EXCEPTION_ACCEPTED_COLUMNS.
        val columns = DeviceCalendarWriteModel.exceptionColumns(row, originalInstanceTime = 500)
        assertEquals(500L, columns[Events.ORIGINAL_INSTANCE_TIME])
        assertEquals("PT1S", columns[Events.DURATION])
        assertEquals(false, Events.AVAILABILITY in columns || Events.ACCESS_LEVEL in columns)
        assertEquals(true, DeviceCalendarWriteModel.EXCEPTION_ACCEPTED_COLUMNS.containsAll(columns.keys))
    }

    @Test
    fun providerRowsMapToModelsAndUnusableOnesAreDropped() {
        // A deleted row, a canceled row and a row ending before it begins all map to null.
        assertNull(DeviceCalendarModel.instance(1, 2, 3, "t", null, null, 0, 10, 0, null, null, null, 1, deleted = 1))
        assertNull(DeviceCalendarModel.instance(1, 2, 3, "t", null, null, 0, 10, 0, null, null, null, DeviceCalendarModel.STATUS_CANCELED, 0))
        assertNull(DeviceCalendarModel.instance(1, 2, 3, "t", null, null, 10, 5, 0, null, null, null, 1, 0))
        // In the usable row the title is trimmed, the blank location becomes null, the status code
        // maps to "tentative" and the all-day flag to true.
        val instance = DeviceCalendarModel.instance(1, 2, 3, " t ", " ", null, 0, 0, 1, "", 1, null, 0, null)!!
        assertEquals(listOf("t", null, "tentative", true), listOf(instance.title, instance.location, instance.status, instance.allDay))
        // A calendar without an id is dropped, and a blank display name falls back to the trimmed
        // account name.
        assertNull(DeviceCalendarModel.calendar(null, "n", null, null, null, null, null, null, null))
        assertEquals("me@x.com", DeviceCalendarModel.calendar(1, " ", " me@x.com ", null, null, null, null, 0, null)!!.name)
    }
}
