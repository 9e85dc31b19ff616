/*
 * Robolectric tests of the app's start and its widgets. One test checks that launching
 * MainActivity registers the native plugins and leaves a published preview behind. Another checks
 * that each widget kind's preview renders its sample text, and a third that the keyboard resizer
 * shrinks the content and restores it. Every test drives the app through a Host, whose constructor
 * installs the stubs and widget providers before anything launches.
 */
package work.mysteady.app

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.appwidget.AppWidgetHostView
import androidx.glance.appwidget.GlanceAppWidgetManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.mysteady.app.widget.EverythingWidgetReceiver
import work.mysteady.app.widget.MixedWidgetReceiver
import work.mysteady.app.widget.QuickWidgetReceiver
import work.mysteady.app.widget.SteadyWidgetReceiver
import work.mysteady.app.widget.TasksWidgetReceiver

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * JUnit makes a new test instance for every test method, so each test starts with its own Host
     * and launcher state.
     */
    private val host = Host()

    /** Glance hands each kind's preview for all its categories at once: home screen, keyguard, search. */
    private val allCategories = 7

    /**
     * Reads back the preview stored for the receiver's component; the call returns null when
     * nothing was stored for those categories.
     */
    private fun preview(receiver: Class<*>) =
        AppWidgetManager.getInstance(host.app).getWidgetPreview(ComponentName(host.app, receiver), null, allCategories)

    @Test
    fun startRegistersThePluginsAndPublishesThePreviews() {
        val activity = host.launch()
        // The plugin name also serves as the failure message, so a failing run names the plugin
        // that is not registered.
        for (plugin in listOf("SteadyNative", "SteadyUpdate", "SteadyCalendar", "SteadyPasskey")) {
            assertNotNull(plugin, activity.bridge.getPlugin(plugin))
        }
        // This test never publishes a preview itself, so a non-null preview means the launch
        // published one.
        assertNotNull(preview(QuickWidgetReceiver::class.java))
    }

    @Test
    fun eachWidgetPreviewComposesWithTheSampleData() {
        val samples = mapOf(
            SteadyWidgetReceiver::class to "Stand-up",
            TasksWidgetReceiver::class to "Call the bank",
            MixedWidgetReceiver::class to "Pick up the parcel",
            EverythingWidgetReceiver::class to "Lunch with Anna",
            QuickWidgetReceiver::class to "[New task]",
        )
        for ((receiver, sample) in samples) {
            // Publishes again for each receiver, so this test does not depend on launch.
            // runBlocking is needed because setWidgetPreviews suspends.
            runBlocking { GlanceAppWidgetManager(host.app).setWidgetPreviews(receiver) }
            // The stored RemoteViews are inflated into a fresh host view, laid out 330 dp wide,
            // then flattened into their visible texts.
            val texts = host.texts(host.layOut(preview(receiver.java).apply(host.app, AppWidgetHostView(host.app)), 330))
            assertTrue("${receiver.simpleName}: $texts", sample in texts)
        }
    }

    @Test
    fun keyboardResizerKeepsTheContentAboveTheKeyboard() {
        host.launch()
        val full = host.keyboard(0)
        // A 200 px keyboard must shrink the content child by exactly 200 px, and closing the
        // keyboard must restore the first height.
        assertEquals(full - 200, host.keyboard(200))
        assertEquals(full, host.keyboard(0))
    }
}
