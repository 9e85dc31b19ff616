/*
 * Capacitor plugin "SteadyNative", through which the web layer hands native code the session token
 * and preferences that the widget reads. setSession, setPrefs and refreshWidget store state and
 * then enqueue WidgetRefresh so the widget picks up the change. The remaining methods answer
 * whether FCM is bundled, open the app's system settings page, and style the system bars and
 * window background.
 */
package work.mysteady.app.bridge

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.Settings
import androidx.core.view.WindowInsetsControllerCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import work.mysteady.app.calendar.DeviceCalendarReader
import work.mysteady.app.widget.PrefsModel
import work.mysteady.app.widget.SessionStore
import work.mysteady.app.widget.WidgetData
import work.mysteady.app.widget.WidgetPrefs
import work.mysteady.app.widget.WidgetRefresh
import work.mysteady.app.widget.redrawAllWidgets

/**
 * Шина данных между вебом и нативом: сессия, префы, перекраска виджета.
 */
@CapacitorPlugin(name = "SteadyNative")
class SteadyNativePlugin : Plugin() {

    @PluginMethod
    fun setSession(call: PluginCall) {
        // getString gives null when the key is absent; writeToken receives the value as is, and
        // both null and empty count as signed out below.
        val token = call.getString("token")
        SessionStore.writeToken(context, token)
        if (token.isNullOrEmpty()) {
            // Без токена сбрасываем снапшоты и зону виджета.
            WidgetData.clearSnapshots(context)
            WidgetPrefs(context).clearZone()
        }
        // The refresh is enqueued after sign-in and sign-out alike, so a cleared session also
        // reaches the widget.
        WidgetRefresh.enqueue(context)
        call.resolve()
    }

    @PluginMethod
    fun setPrefs(call: PluginCall) {
        // Entries in deviceCalendarIds that are not strings are dropped, and a missing array gives
        // null rather than an empty list.
        val model = PrefsModel.parse(
            apiBase = call.getString("apiBase"),
            theme = call.getString("theme"),
            handedness = call.getString("handedness"),
            deviceCalendarIds = call.getArray("deviceCalendarIds", null)
                ?.toList<Any>()
                ?.filterIsInstance<String>(),
            timezone = call.getString("timezone"),
            timezoneMode = call.getString("timezoneMode"),
        )
        // The current calendar permission state is stored with the prefs, so it is re-read on
        // every setPrefs call.
        WidgetPrefs(context).save(model, DeviceCalendarReader(context).granted())
        call.getString("locale")?.let { code ->
            if (WidgetPrefs(context).saveLocale(code)) {
                val appCtx = context.applicationContext
                // Widgets are redrawn on a background dispatcher only when saveLocale returns
                // true. The WidgetRefresh below is enqueued either way.
                CoroutineScope(Dispatchers.Default).launch { redrawAllWidgets(appCtx) }
            }
        }
        WidgetRefresh.enqueue(context)
        call.resolve()
    }

    @PluginMethod
    fun refreshWidget(call: PluginCall) {
        WidgetRefresh.enqueue(context)
        call.resolve()
    }

    // Транспорт пушей: "fcm", если в сборке есть ресурс google_app_id, иначе "none".
    @PluginMethod
    fun pushTransport(call: PluginCall) {
        // getIdentifier returns 0 when no such resource exists, so any nonzero id means
        // google_app_id was bundled.
        val hasFcm = context.resources.getIdentifier(
            "google_app_id", "string", context.packageName
        ) != 0
        call.resolve(JSObject().put("transport", if (hasFcm) "fcm" else "none"))
    }

    // Открывает системную страницу настроек приложения.
    @PluginMethod
    fun openAppSettings(call: PluginCall) {
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from the plugin's context even when that
        // context is not an Activity.
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        call.resolve()
    }

    // Вид системных баров и цвет фона окна.
    @PluginMethod
    fun setStatusBar(call: PluginCall) {
        // If "light" is missing it defaults to true, which asks for dark icons on both the status
        // bar and the navigation bar.
        val light = call.getBoolean("light") ?: true
        // Некорректный цвет игнорируется.
        val bg = try {
            // A malformed value such as "#12345" makes parseColor throw, so bg is null; the window
            // background is then left as it is, while the bars still update.
            call.getString("color")?.let(Color::parseColor)
        } catch (_: IllegalArgumentException) { null }

        // Window changes run on the UI thread and the call resolves there afterwards. If there is
        // no activity, the call resolves with nothing applied.
        activity?.let { act ->
            act.runOnUiThread {
                val window = act.window
                val controller = WindowInsetsControllerCompat(window, window.decorView)
                controller.isAppearanceLightStatusBars = light
                controller.isAppearanceLightNavigationBars = light
                bg?.let { window.setBackgroundDrawable(ColorDrawable(it)) }
                call.resolve()
            }
        } ?: call.resolve()
    }
}
