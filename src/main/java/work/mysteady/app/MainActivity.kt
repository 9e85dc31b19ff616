/*
 * Hosts the Capacitor bridge for the app. It registers the app's native plugins, then may install
 * a keyboard resize callback depending on the build setting. It passes both the launch intent and
 * any later intents to PlateOpened. It also publishes widget previews in the background.
 */
package work.mysteady.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.getcapacitor.BridgeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import work.mysteady.app.bridge.SteadyNativePlugin
import work.mysteady.app.calendar.SteadyCalendarPlugin
import work.mysteady.app.keyboard.KeyboardResizer
import work.mysteady.app.passkey.SteadyPasskeyPlugin
import work.mysteady.app.update.SteadyUpdatePlugin
import work.mysteady.app.widget.PlateOpened
import work.mysteady.app.widget.WidgetPreview

class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Плагины регистрируются до super.onCreate; плагин passkey — только с API 28.
        registerPlugin(SteadyNativePlugin::class.java)
        registerPlugin(SteadyUpdatePlugin::class.java)
        registerPlugin(SteadyCalendarPlugin::class.java)
        if (Build.VERSION.SDK_INT >= 28) registerPlugin(SteadyPasskeyPlugin::class.java)
        super.onCreate(savedInstanceState)

        // Режим подстройки под клавиатуру.
        val mode = BuildConfig.KEYBOARD_RESIZER
        // The callback is installed only if the mode is not "off" and KeyboardResizer.appliesTo
        // accepts this activity. For example, "frames" passes true to install, and any other mode
        // except "off" passes false.
        val applies = mode != "off" && KeyboardResizer.appliesTo(this)
        Log.i(
            "SteadyKeyboard",
            "режим $mode, колбэк ${if (applies) "ставится" else "не ставится"}, API ${Build.VERSION.SDK_INT}",
        )
        if (applies) {
            // Колбэк ставится на UI-потоке после того, как bridge обработает свою очередь.
            bridge.execute {
                runOnUiThread { KeyboardResizer.install(this, mode == "frames") }
            }
        }

        // This handles the intent that started the activity; intents that arrive while it is
        // running come through onNewIntent.
        PlateOpened.handle(this, intent)

        // Публикация превью виджетов в фоне.
        lifecycleScope.launch(Dispatchers.Default) {
            // lifecycleScope cancels this job when the activity is destroyed, and the application
            // context is passed rather than the activity.
            WidgetPreview.publish(applicationContext)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is passed explicitly, because the activity's own intent property still
        // holds the original one unless setIntent is called.
        PlateOpened.handle(this, intent)
    }
}
