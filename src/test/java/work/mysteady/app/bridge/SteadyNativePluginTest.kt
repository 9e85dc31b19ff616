/*
 * Checks the SteadyNative bridge plugin end to end. Each test gets a freshly launched Host, calls
 * plugin methods with JSON options through the bridge, and then inspects what the call should have
 * changed: the session and snapshot stores, WorkManager, the widget manager or the activity
 * window.
 */
package work.mysteady.app.bridge

import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import androidx.core.view.WindowInsetsControllerCompat
import androidx.work.WorkManager
import java.time.Instant
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.mysteady.app.Host
import work.mysteady.app.widget.PrefsModel
import work.mysteady.app.widget.SessionStore
import work.mysteady.app.widget.TaskSnapshot
import work.mysteady.app.widget.TaskSnapshotStore
import work.mysteady.app.widget.WidgetPrefs
import work.mysteady.app.widget.WidgetRefresh

@RunWith(RobolectricTestRunner::class)
class SteadyNativePluginTest {
    /**
     * JUnit creates a new instance for every test, so every test starts with its own launched
     * Host.
     */
    private val host = Host().apply { launch() }

    /**
     * Counts as queued when the unique work named WidgetRefresh.ONCE has any WorkInfo, whatever
     * its state.
     */
    private fun refreshQueued() = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork(WidgetRefresh.ONCE).get().isNotEmpty()

    @Test
    fun setSessionStoresTheTokenAndAnEmptyOneClearsTheSnapshots() {
        host.call("SteadyNative", "setSession", """{"token":"abc"}""")
        assertEquals("abc", SessionStore.readToken(host.app))
        assertTrue(refreshQueued())

        // A snapshot is written first so that the clearing by an empty session can be seen.
        TaskSnapshotStore(host.app).write(TaskSnapshot(LocalDate.now(), Instant.now(), emptyList()))
        host.call("SteadyNative", "setSession", "{}")
        assertNull(SessionStore.readToken(host.app))
        assertNull(TaskSnapshotStore(host.app).read())
    }

    @Test
    fun setPrefsSavesThePrefsAndANewLocaleRedrawsTheWidgets() {
        val id = host.place("quick")
        // The expected model shows the cleanup: the trailing slash is dropped from apiBase, the
        // blank and the non-string calendar ids are dropped leaving only "7", and a pinned
        // timezone is kept as a ZoneId.
        host.call("SteadyNative", "setPrefs", """{"apiBase":"https://api.example.com/","theme":"dark","handedness":"left","deviceCalendarIds":["7"," ",3],"timezone":"Europe/Prague","timezoneMode":"pinned","locale":"de"}""")
        val prefs = WidgetPrefs(host.app)
        assertEquals(
            PrefsModel("https://api.example.com", PrefsModel.Theme.DARK, PrefsModel.Handedness.LEFT, setOf("7"), java.time.ZoneId.of("Europe/Prague")),
            prefs.load(),
        )
        // The locale is not part of PrefsModel and is read back on its own.
        assertEquals("de", prefs.locale())
        // Keeps the views drawn before the locale change, so a redraw can be seen as a different
        // object.
        val drawn = shadowOf(android.appwidget.AppWidgetManager.getInstance(host.app)).getViewFor(id)
        host.call("SteadyNative", "setPrefs", """{"apiBase":"https://api.example.com","locale":"fr"}""")
        // Queued work must run before the comparison, or the old views would still be in place.
        host.settle()
        assertNotSame(drawn, shadowOf(android.appwidget.AppWidgetManager.getInstance(host.app)).getViewFor(id))
    }

    @Test
    fun refreshWidgetQueuesARefresh() {
        assertFalse(refreshQueued())
        host.call("SteadyNative", "refreshWidget")
        assertTrue(refreshQueued())
    }

    @Test
    fun pushTransportIsNoneWithoutAServicesConfig() {
        // The last reply carries the call's result.
        assertEquals("none", host.call("SteadyNative", "pushTransport").last().data.getString("transport"))
    }

    @Test
    fun openAppSettingsOpensTheAppsPage() {
        host.call("SteadyNative", "openAppSettings")
        val intent = host.startedActivity()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:work.mysteady.app", intent.dataString)
    }

    @Test
    fun setStatusBarSetsTheBarsAndIgnoresABadColour() {
        val window = host.activity.window
        host.call("SteadyNative", "setStatusBar", """{"light":false,"color":"#241D18"}""")
        assertFalse(WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars)
        // "#241D18" is parsed with full alpha added, giving 0xFF241D18.
        assertEquals(0xFF241D18.toInt(), (window.decorView.background as ColorDrawable).color)

        // An unparsable colour leaves the background unchanged, while light = true still turns on
        // light navigation bars.
        host.call("SteadyNative", "setStatusBar", """{"light":true,"color":"no-colour"}""")
        assertTrue(WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightNavigationBars)
        assertEquals(0xFF241D18.toInt(), (window.decorView.background as ColorDrawable).color)
    }
}
