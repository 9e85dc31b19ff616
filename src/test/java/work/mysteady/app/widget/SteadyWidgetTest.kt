/*
 * Robolectric tests of the meetings widget: it is placed through Host with or without a session,
 * the READ_CALENDAR permission and chosen phone calendars, then tapped and reconfigured. signIn
 * also carries the calendar selection, so calling it again after granting the permission is what
 * brings the phone calendar in. Texts are read after each change, so the widget is expected to
 * redraw on sign-in, on permission changes and on taps.
 */
package work.mysteady.app.widget

import android.app.Activity
import android.view.View
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.mysteady.app.Host
import work.mysteady.app.MainActivity
import work.mysteady.app.R

/** The Steady (meetings) widget, placed and tapped as a launcher does. */
@RunWith(RobolectricTestRunner::class)
class SteadyWidgetTest {
    private val host = Host().apply { launch() }

    @Test
    fun showsTheSignInNoteWithoutASession() {
        assertTrue("Sign in to Steady to see your day" in host.texts(host.place("steady")))
    }

    @Test
    fun showsTheDaysMeetingsMergedWithTheChosenPhoneCalendar() {
        host.signIn()
        val id = host.place("steady")
        assertTrue("3 meetings" in host.texts(id))
        host.answer(true, "READ_CALENDAR")
        host.signIn(calendarIds = """["1"]""")
        // Three from the server, three from the phone's Personal calendar.
        assertTrue(host.texts(id).toString(), "6 meetings" in host.texts(id))
    }

    @Test
    fun warnsWithoutTheCalendarPermissionAndWithNoCalendarChosen() {
        // Calendars chosen without the permission produce the permission warning. With the
        // permission but an empty selection, the widget asks for calendars instead.
        host.signIn(calendarIds = """["1"]""")
        val id = host.place("steady")
        assertTrue("Allow calendar access to see them" in host.texts(id))
        host.answer(true, "READ_CALENDAR")
        host.signIn(calendarIds = "[]")
        assertTrue("Choose the calendars to show" in host.texts(id))
    }

    @Test
    fun aPickedDayShowsAndBackToTodayReturns() {
        host.signIn()
        val id = host.place("steady", 330, 400)
        val today = LocalDate.now(ZoneOffset.UTC)
        // Picks the 1st of the month, or the 2nd when today is the 1st, so the pick always differs
        // from today and stays in this month's grid.
        val picked = today.withDayOfMonth(if (today.dayOfMonth == 1) 2 else 1)
        host.tap(picked.dayOfMonth.toString())
        assertTrue(WidgetModel.shortDate(picked, Locale.ROOT) in host.texts(id))
        host.tap("Today")
        assertTrue(WidgetModel.shortDate(today, Locale.ROOT) in host.texts(id))
        // Once today is shown again, the Today button is expected to be gone.
        assertFalse("Today" in host.texts(id))
    }

    @Test
    fun aMeetingOpensTheAppOnItsDeepLink() {
        host.signIn()
        host.place("steady", 330, 300)
        val intent = host.tap("Team retro")!!
        assertEquals("steady://event/e-5", intent.dataString)
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
    }

    @Test
    fun theConfigScreenSavesTheVariantAndRedrawsTheWidget() {
        val id = host.place("steady")
        // Keeps the view drawn before configuring, so it can be compared by identity afterwards.
        val drawn = shadowOf(android.appwidget.AppWidgetManager.getInstance(host.app)).getViewFor(id)
        val screen = host.configure(id, "dark")
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(WidgetVariant.DARK, WidgetVariants(host.app)[id])
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.widget_wake_stats).visibility)
        // Edge to edge (target 35), the screen's content still starts below its action bar.
        val bar = screen.window.decorView.findViewById<View>(androidx.appcompat.R.id.action_bar)
        assertTrue(screen.findViewById<View>(R.id.widget_variants).let { IntArray(2).apply(it::getLocationOnScreen)[1] } >= bar.bottom)
        // A different view object for the same id shows that saving the variant redrew the widget.
        assertFalse(drawn === shadowOf(android.appwidget.AppWidgetManager.getInstance(host.app)).getViewFor(id))

        val tasks = host.place("tasks")
        // The wake stats section is shown when configuring the meetings widget and hidden for the
        // tasks widget.
        assertEquals(View.GONE, host.configure(tasks, "wallpaper").findViewById<View>(R.id.widget_wake_stats).visibility)
    }
}
