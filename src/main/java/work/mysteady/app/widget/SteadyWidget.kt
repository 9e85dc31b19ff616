package work.mysteady.app.widget

import android.content.Context
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.PreviewSizeMode
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.updateAll
import java.time.LocalDate
import java.time.YearMonth

/**
 * The home-screen widget: the day's content rendered by [WidgetContent] from
 * the per-widget variant, day pick and prefs.
 */
class SteadyWidget : GlanceAppWidget() {

    /**
     * Content is composed for the exact size the launcher reports.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    // The widget picker previews at one fixed phone size.
    override val previewSizeMode: PreviewSizeMode = SizeMode.Responsive(
        setOf(DpSize(330.dp, 170.dp)),
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The platform's int id keys the per-widget variant and picked day, and the receiver
        // removes both under the same id.
        val widgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        provideLocalized(this, context, GENERATION) {
            val generation = GENERATION.current()
            // Keyed on the generation, so recomposition in the running session reuses the loaded
            // data until redraw bumps the counter; then prefs, variant and day pick are read
            // again.
            val loaded = remember(generation) { load(context, widgetId) }
            WidgetContent(
                colors = loaded.colors,
                handedness = loaded.handedness,
                today = loaded.today,
                dots = loaded.dots,
                day = loaded.day,
                tomorrow = loaded.tomorrow,
                state = loaded.state,
                pickedDay = loaded.pickedDay,
                picked = loaded.picked,
            )
        }
    }

    private class Loaded(
        val colors: WidgetColors,
        val handedness: PrefsModel.Handedness,
        val today: LocalDate,
        val dots: Set<Int>,
        val day: DayView,
        val tomorrow: DayView,
        val state: WidgetListState,
        val pickedDay: LocalDate,
        val picked: DayView?,
    )

    private fun load(context: Context, appWidgetId: Int): Loaded {
        val prefs = WidgetPrefs(context).load()
        // The per-widget design variant wins; without one it is derived from
        // the saved theme and the system's dark setting.
        val variant = WidgetVariants(context).get(appWidgetId)
            ?: WidgetVariant.forExisting(prefs.theme, WidgetTheme.systemDark(context))
        val colors = WidgetTheme.forVariant(variant)
        /**
         * Signed-in here means only that a stored token exists.
         */
        val signedIn = SessionStore.readToken(context) != null
        val zone = prefs.dayZone()
        /**
         * Today is taken in the prefs' day zone rather than the device default, so the day rolls
         * over at that zone's midnight.
         */
        val today = LocalDate.now(zone)
        // Each widget keeps its own picked day, defaulting to today.
        val pickedDay = DayPicks(context).get(appWidgetId, today)
        val top = readDayTop(context, prefs, zone, today, signedIn, pickedDay)
        return Loaded(
            colors = colors,
            handedness = prefs.handedness,
            today = today,
            dots = top.dots,
            day = top.day,
            tomorrow = top.tomorrow,
            state = top.state,
            pickedDay = pickedDay,
            picked = top.picked,
        )
    }

    /**
     * The picker preview: sample meetings for today, rendered the same way as
     * a placed widget.
     */
    override suspend fun providePreview(context: Context, widgetCategory: Int) {
        val preview = WidgetPreview(context)
        val today = preview.today
        val zone = preview.zone
        val meetings = WidgetPreviewData.meetings(preview.texts, today, zone)
        val now = WidgetPreviewData.now(today, zone)
        val words = widgetWords(context)
        val day = WidgetModel.dayView(meetings, today, now, zone, words)
        val tomorrow = WidgetModel.tomorrowView(meetings, today, now, zone, words)
        val dots = WidgetModel.monthDots(meetings, YearMonth.from(today), zone)
        provideLocalized(this, context, null) {
            // The preview always shows the generic light palette.
            WidgetContent(
                colors = WidgetTheme.forVariant(WidgetVariant.LIGHT),
                handedness = PrefsModel.Handedness.RIGHT,
                today = today,
                dots = dots,
                day = day,
                tomorrow = tomorrow,
                state = WidgetListState.READY,
            )
        }
    }

    /**
     * The counter lives here so every instance shares it: redraw builds a fresh SteadyWidget while
     * the running session reads the same counter.
     */
    companion object {
        /** Bumped on every redraw so that composed content reloads its data. */
        private val GENERATION = WidgetGeneration()

        /** Re-render every placed widget. */
        suspend fun redraw(context: Context) {
            // Bump before updating: updating alone recomposes with the remembered data, so the
            // widget would redraw unchanged.
            GENERATION.bump()
            SteadyWidget().updateAll(context)
        }

        /** Re-render one placed widget. */
        suspend fun redraw(context: Context, id: GlanceId) {
            GENERATION.bump()
            SteadyWidget().update(context, id)
        }
    }
}
