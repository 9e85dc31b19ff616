/*
 * Drives WorkManager's unique works through a launched Robolectric Host: each test signs in,
 * places widgets, runs queued work with host.work() and then reads back WorkInfo states, stored
 * snapshots or counters. The tests follow the periodic refresh from first placed widget to last
 * removed one, the re-arming of the day-boundary job, and the calendar watch reacting to a
 * provider insert.
 */
package work.mysteady.app.widget

import android.content.ContentValues
import android.provider.CalendarContract
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.mysteady.app.Host

/** The refresh, day-boundary and calendar-watch workers, run by WorkManager. */
@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    /**
     * JUnit builds a new instance per test method, so every test gets its own freshly launched
     * Host.
     */
    private val host = Host().apply { launch() }

    /**
     * get() blocks on the ListenableFuture; the single() calls below fail if more than one work is
     * known under the name.
     */
    private fun infos(name: String) = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork(name).get()
    private fun states(name: String) = infos(name).map { it.state }

    @Test
    fun placedWidgetsArmTheRefreshWhichStoresTheirSnapshotsAndTheLastOneCancelsIt() {
        host.signIn()
        val steady = host.place("steady")
        host.place("mixed")
        host.work()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), states(WidgetRefresh.PERIODIC))
        assertTrue(SnapshotStore(host.app).read()!!.events.isNotEmpty())
        assertNotNull(TaskSnapshotStore(host.app).read())
        assertTrue(FeedSnapshotStore(host.app).read()!!.notes.isNotEmpty())

        host.configure(steady, "dark")
        host.remove("steady")
        // Removing the widget drops its stored variant as well, so the dark configuration applied
        // just before must not outlive it.
        assertNull(WidgetVariants(host.app)[steady])
        assertEquals(listOf(WorkInfo.State.ENQUEUED), states(WidgetRefresh.PERIODIC))
        host.remove("mixed")
        assertEquals(listOf(WorkInfo.State.CANCELLED), states(WidgetRefresh.PERIODIC))
    }

    @Test
    fun theDayBoundaryWorkerRefreshesAtThePinnedZonesMidnight() {
        host.signIn()
        host.call("SteadyNative", "setPrefs", """{"apiBase":"${host.apiBase}","timezone":"Pacific/Kiritimati","timezoneMode":"pinned"}""")
        host.place("tasks")
        host.work()
        val armed = infos(WidgetRefresh.DAY).single()
        assertEquals(WorkInfo.State.ENQUEUED, armed.state)
        assertTrue(armed.initialDelayMillis > 0)
        // Midnight comes: the job refreshes, and the refresh arms the next midnight's job. (The
        // periodic refresh, which would arm it too, is left out.)
        WorkManager.getInstance(host.app).cancelUniqueWork(WidgetRefresh.PERIODIC)
        host.work(later = true)
        val next = infos(WidgetRefresh.DAY).single()
        assertEquals(WorkInfo.State.ENQUEUED, next.state)
        // A different id shows that a fresh job was enqueued, not that the old one stayed pending.
        assertTrue(next.id != armed.id)
    }

    @Test
    fun aCalendarChangeWakesTheWatchWhichRefreshesAndCountsTheWake() {
        host.signIn()
        host.place("steady")
        host.work()
        host.answer(true, "WRITE_CALENDAR")
        host.app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, 1)
            put(CalendarContract.Events.TITLE, "Call Mum")
            put(CalendarContract.Events.DTSTART, System.currentTimeMillis())
            put(CalendarContract.Events.DTEND, System.currentTimeMillis() + 3_600_000)
        })
        host.work()
        assertEquals(WakeCounters(total = 1, idle = 1), WidgetPrefs(host.app).wakeCounters())
    }
}
