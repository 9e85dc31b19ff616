package work.mysteady.app.widget

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.glance.LocalContext
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import java.util.Locale
import work.mysteady.app.R

/**
 * The effective locale for widget rendering, resolved from the app's own
 * setting and the system locales.
 */
fun appLocale(context: Context): Locale {
    val prefs = WidgetPrefs(context)
    // Keeps the system's priority order, so index 0 is the preferred locale.
    val system = LocaleList.getDefault().let { list -> (0 until list.size()).map { list[it] } }
    return AppLocale.resolve(prefs.locale(), prefs.usedBefore(), system)
}

/** `context` rewrapped so its resources resolve in the app's locale. */
fun localized(context: Context): Context {
    // Copying first leaves the caller's Configuration untouched; only the copy gets the app
    // locale.
    val config = Configuration(context.resources.configuration)
    config.setLocale(appLocale(context))
    return context.createConfigurationContext(config)
}

/**
 * Builds the widget's strings in the app's locale, resolving every string
 * against a localized Context.
 */
fun widgetWords(context: Context): WidgetWords {
    val res = localized(context).resources
    // Read back from the localized resources, so the locale always matches the configuration the
    // strings below were resolved with.
    val locale = res.configuration.locales[0]
    return WidgetWords(
        locale = locale,
        allDay = res.getString(R.string.widget_all_day),
        allDayCount = { count -> res.getString(R.string.widget_all_day_count, count.toString()) },
        untilDate = { date -> res.getString(R.string.widget_until_date, date) },
        untilTime = { time -> res.getString(R.string.widget_until_time, time) },
        untilMidnight = res.getString(R.string.widget_until_midnight),
        rangeMidnight = res.getString(R.string.widget_range_midnight),
        meetingCount = { n -> res.getQuantityString(R.plurals.widget_meeting_count, n, n) },
    )
}

/** The primary locale of `context`'s configuration. */
fun localeOf(context: Context): Locale =
    context.resources.configuration.locales[0]

/**
 * Provides `content` under a Context localized to the app's locale. The
 * localized Context is rebuilt whenever the value of `generation` changes.
 */
suspend fun GlanceAppWidget.provideLocalized(
    context: Context,
    generation: WidgetGeneration?,
    content: @Composable () -> Unit,
) {
    provideContent {
        // Read the generation inside the composition so a change re-creates the localized Context.
        val read = generation?.current() ?: 0L
        // Keyed on the read value, so recompositions with an unchanged generation reuse the same
        // Context. A null generation always keys on 0, so the Context is built once per
        // composition.
        val localContext = remember(read) { localized(context) }
        CompositionLocalProvider(LocalContext provides localContext) {
            content()
        }
    }
}
