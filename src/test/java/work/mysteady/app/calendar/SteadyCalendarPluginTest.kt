/*
 * Exercises the SteadyCalendar plugin through the bridge against the seeded phone calendars.
 * Permissions are answered through Host.answer, and each helper call returns its last reply. The
 * tests cover listing, details, opening, creating, updating, deleting and answering invitations,
 * together with the code each rejection carries in its data. All times are built from today in
 * UTC, so the seeded events' fixed hours line up with the queries.
 */
package work.mysteady.app.calendar

import android.content.ContentUris
import android.provider.CalendarContract
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.mysteady.app.Host

/** Through the bridge, against the calendar provider stand-in and its seeded phone calendars. */
@RunWith(RobolectricTestRunner::class)
class SteadyCalendarPluginTest {
    private val host = Host().apply { launch() }
    /**
     * Epoch ms of hour:00 UTC on today plus days. at(0) and at(0, 1) bound today.
     */
    private fun at(hour: Int, days: Long = 0) = LocalDate.now(ZoneOffset.UTC).plusDays(days).atTime(hour, 0).toInstant(ZoneOffset.UTC).toEpochMilli()

    /**
     * Only the last reply is returned, because it is the call's result; earlier replies are events
     * sent on the way.
     */
    private fun call(method: String, options: String = "{}") = host.call("SteadyCalendar", method, options).last()
    /**
     * Grants both read and write for the pending permission request.
     */
    private fun allowed() = host.answer(true, "READ_CALENDAR", "WRITE_CALENDAR")
    /**
     * Titles of today's instances, in the order the plugin returns them.
     */
    private fun events() = call("listDeviceEvents", """{"fromMs":${at(0)},"toMs":${at(0, 1)}}""").data.getJSONArray("events")
        .let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("title") } }

    @Test
    fun readPermissionIsAskedAndTheCallbackAnswers() {
        assertEquals("prompt", call("checkCalendarPermission").data.getString("state"))
        host.call("SteadyCalendar", "requestCalendarPermission")
        // The answer resolves the pending request, so its state shows up as the newest reply since
        // the start.
        host.answer(false)
        assertEquals("denied", host.replies(0).last().data.getString("state"))
        host.call("SteadyCalendar", "requestCalendarPermission")
        host.answer(true)
        assertEquals("granted", host.replies(0).last().data.getString("state"))
    }

    @Test
    fun writePermissionIsAskedOnItsOwn() {
        host.call("SteadyCalendar", "requestCalendarWritePermission")
        host.answer(true)
        assertEquals("granted", call("checkCalendarWritePermission").data.getString("state"))
        // Granting write does not grant read.
        assertEquals("prompt", call("checkCalendarPermission").data.getString("state"))
    }

    @Test
    fun listDeviceCalendarsNeedsThePermission() {
        // Before the grant, the call is rejected with code "permission".
        assertEquals("permission", call("listDeviceCalendars").data.getString("code"))
        allowed()
        val calendars = call("listDeviceCalendars").data.getJSONArray("calendars")
        assertEquals(listOf("Personal", "Holidays"), (0 until calendars.length()).map { calendars.getJSONObject(it).getString("name") })
    }

    @Test
    fun listDeviceEventsGivesTheRangesInstancesAndRejectsAReversedRange() {
        allowed()
        assertEquals(listOf("Stand-up", "Team lunch", "Dentist", "Holiday"), events())
        // A range whose start is after its end is rejected with "range".
        assertEquals("range", call("listDeviceEvents", """{"fromMs":${at(0, 1)},"toMs":${at(0)}}""").data.getString("code"))
    }

    @Test
    fun getDeviceEventDetailsReadsGuestsAndTimesAndRejectsAGoneEvent() {
        allowed()
        val details = call("getDeviceEventDetails", """{"eventId":"3"}""").data
        // The organizer flag and each guest's status word are read from the attendee rows, in
        // stored order.
        assertEquals("""[{"email":"boss@example.com","status":"accepted","organizer":true},{"email":"me@example.com","status":"needs_action","organizer":false}]""", details.getJSONArray("attendees").toString())
        assertEquals(at(12), details.getJSONObject("time").getLong("dtStartMs"))
        // Event 2 belongs to a synced series, so one of its occurrences may be edited on its own.
        assertEquals("allowed", call("getDeviceEventDetails", """{"eventId":"2"}""").data.getString("instanceEdit"))
        assertEquals("not_found", call("getDeviceEventDetails", """{"eventId":"99"}""").data.getString("code"))
    }

    @Test
    fun openDeviceEventOpensTheCalendarAppOrRejectsWithoutOne() {
        // Opening needs no permission. The intent carries the event's URI and the end time as an
        // extra.
        call("openDeviceEvent", """{"eventId":"1","beginMs":${at(15)},"endMs":${at(16)}}""")
        val intent = host.startedActivity()!!
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, 1), intent.data)
        assertEquals(at(16), intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))

        // With activity checking on, Robolectric throws when no activity resolves the intent, and
        // the plugin turns that into "noApp".
        shadowOf(host.app).checkActivities(true)
        assertEquals("noApp", call("openDeviceEvent", """{"eventId":"1","beginMs":${at(15)}}""").data.getString("code"))
    }

    @Test
    fun createDeviceEventWritesTheEventWithItsGuestsAndReminder() {
        allowed()
        // The two addresses that differ only in case become one guest. Visibility and the reminder
        // read back unchanged through getDeviceEventDetails.
        val id = call("createDeviceEvent", """{"calendarId":"1","title":" Coffee ","beginMs":${at(17)},"endMs":${at(18)},"attendees":["ana@example.com","ANA@example.com"],"reminderMinutes":[10],"visibility":"private"}""")
            .data.getString("eventId")
        val details = call("getDeviceEventDetails", """{"eventId":"$id"}""").data
        assertEquals("private", details.getString("visibility"))
        assertEquals(1, details.getJSONArray("attendees").length())
        assertEquals(10, details.getJSONArray("reminders").getJSONObject(0).getInt("minutes"))
        // Without a calendarId the create call is rejected with "range".
        assertEquals("range", call("createDeviceEvent", """{"title":"No calendar","beginMs":${at(17)},"endMs":${at(18)}}""").data.getString("code"))
    }

    @Test
    fun updateDeviceEventChangesTheSeriesOrOneOccurrence() {
        allowed()
        call("updateDeviceEvent", """{"eventId":"1","scope":"all","calendarId":"1","title":"Dentist (moved)","beginMs":${at(16)},"endMs":${at(17)}}""")
        // Scope "this" with instanceBeginMs writes a new exception event for that one occurrence.
        // Its own id is returned, and its seriesEventId points back to event 2.
        val exception = call("updateDeviceEvent", """{"eventId":"2","scope":"this","instanceBeginMs":${at(9)},"calendarId":"1","title":"Short stand-up","beginMs":${at(9)},"endMs":${at(10)}}""")
            .data.getString("eventId")
        assertEquals("2", call("getDeviceEventDetails", """{"eventId":"$exception"}""").data.getString("seriesEventId"))
        // Today's list shows the exception in place of the series occurrence, and the moved event
        // under its new title.
        assertEquals(listOf("Short stand-up", "Team lunch", "Dentist (moved)", "Holiday"), events())
        // Event 3 has another organizer, so the write gate refuses it.
        assertEquals("not_organizer", call("updateDeviceEvent", """{"eventId":"3","scope":"all","calendarId":"1","title":"Mine","beginMs":${at(12)},"endMs":${at(13)}}""").data.getString("code"))
    }

    @Test
    fun deleteDeviceEventRemovesAnEventOrAnOccurrence() {
        allowed()
        call("deleteDeviceEvent", """{"eventId":"1","scope":"all"}""")
        // Only today's occurrence of series 2 is removed, while event 1 is deleted whole.
        call("deleteDeviceEvent", """{"eventId":"2","scope":"this","instanceBeginMs":${at(9)}}""")
        assertEquals(listOf("Team lunch", "Holiday"), events())
        // Event 4 sits on a calendar the gate treats as read-only.
        assertEquals("readonly_calendar", call("deleteDeviceEvent", """{"eventId":"4","scope":"all"}""").data.getString("code"))
        // Scope "this" without instanceBeginMs cannot name an occurrence and is rejected with
        // "range".
        assertEquals("range", call("deleteDeviceEvent", """{"eventId":"2","scope":"this"}""").data.getString("code"))
    }

    @Test
    fun setDeviceAttendeeStatusAnswersForTheCalendarsOwner() {
        allowed()
        call("setDeviceAttendeeStatus", """{"eventId":"3","status":"declined"}""")
        // Index 1 is the calendar owner's row, as the attendee listing in the details test shows.
        val me = call("getDeviceEventDetails", """{"eventId":"3"}""").data.getJSONArray("attendees").getJSONObject(1)
        assertEquals("declined", me.getString("status"))
        // An unknown status word is rejected with "range", and event 1 with "not_found".
        assertEquals("range", call("setDeviceAttendeeStatus", """{"eventId":"3","status":"maybe"}""").data.getString("code"))
        assertEquals("not_found", call("setDeviceAttendeeStatus", """{"eventId":"1","status":"accepted"}""").data.getString("code"))
    }
}
