/*
 * Lets the user choose a color variant for one placed widget and applies it. onCreate reads the
 * widget id from the launching intent and finishes at once if there is none. It then shows wake
 * statistics only for the Steady provider, preselects the stored variant and wires up Done. Done
 * passes the choice to WidgetVariants.set, then apply redraws the widget on a background
 * coroutine, enqueues a WidgetRefresh and only then returns RESULT_OK with the id; the appWidgetId
 * field links these steps.
 */
package work.mysteady.app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.glance.appwidget.GlanceAppWidgetManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import work.mysteady.app.R

// Configuration screen for a placed widget: picks its color variant (light,
// dark or wallpaper), stores it per widget id and redraws that widget.
class WidgetConfigActivity : AppCompatActivity() {

    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(localized(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cancelled until Done is pressed.
        setResult(RESULT_CANCELED)
        // A null intent or null extras also fall back to INVALID, so the check below catches a
        // missing id in every case.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        setContentView(R.layout.activity_widget_config)

        // Wake statistics are only shown for the Steady widget.
        val wakeStats = findViewById<TextView>(R.id.widget_wake_stats)
        if (provider() != SteadyWidgetReceiver::class.java.name) {
            wakeStats.visibility = View.GONE
        }
        val prefs = WidgetPrefs(this)
        val since = prefs.wakeSince()
        // Whole hours since wakeSince, truncated by integer division: 5,400,000 ms elapsed gives
        // 1. A stored 0 counts as no start time and reports 0 hours.
        val hours = if (since == 0L) 0L else (System.currentTimeMillis() - since) / 3_600_000L
        wakeStats.text = WidgetModel.wakeSummary(prefs.wakeCounters(), hours)

        val group = findViewById<RadioGroup>(R.id.widget_variants)
        // A widget with no stored variant shows as light, which matches the else branch of the
        // Done handler.
        val current = WidgetVariants(this).get(appWidgetId) ?: WidgetVariant.LIGHT
        group.check(
            when (current) {
                WidgetVariant.LIGHT -> R.id.variant_light
                WidgetVariant.DARK -> R.id.variant_dark
                WidgetVariant.WALLPAPER -> R.id.variant_wallpaper
            },
        )
        findViewById<View>(R.id.widget_config_done).setOnClickListener {
            val variant = when (group.checkedRadioButtonId) {
                R.id.variant_dark -> WidgetVariant.DARK
                R.id.variant_wallpaper -> WidgetVariant.WALLPAPER
                else -> WidgetVariant.LIGHT
            }
            WidgetVariants(this).set(appWidgetId, variant)
            apply(variant)
        }
    }

    fun provider(): String? =
        AppWidgetManager.getInstance(this)
            .getAppWidgetInfo(appWidgetId)?.provider?.className

    private fun apply(variant: WidgetVariant) {
        // Copied to locals so the coroutine works from the application context and a fixed id.
        val app = applicationContext
        val id = appWidgetId
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val glanceId = GlanceAppWidgetManager(app).getGlanceIdBy(id)
                // Any provider not matched here, including null when the widget info is gone, is
                // redrawn as the Steady widget.
                when (provider()) {
                    TasksWidgetReceiver::class.java.name -> TasksWidget.redraw(app, glanceId)
                    MixedWidgetReceiver::class.java.name -> MixedWidget.redraw(app, glanceId)
                    EverythingWidgetReceiver::class.java.name -> EverythingWidget.redraw(app, glanceId)
                    QuickWidgetReceiver::class.java.name -> QuickWidget.redraw(app, glanceId)
                    else -> SteadyWidget.redraw(app, glanceId)
                }
            } catch (_: Exception) {
                // Non-fatal: the choice is already saved.
            }
            WidgetRefresh.enqueue(app)
            // The result and finish run on the main thread, after the redraw attempt, whether or
            // not it succeeded.
            runOnUiThread {
                setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
                finish()
            }
        }
    }
}
