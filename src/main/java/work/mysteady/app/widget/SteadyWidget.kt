package work.mysteady.app.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.PreviewSizeMode
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.updateAll
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.unit.ColorProvider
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
        setOf(DpSize(WidgetPreviewData.W1_WIDTH.dp, WidgetPreviewData.W1_HEIGHT.dp)),
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The platform's int id keys the per-widget variant and picked day, and the receiver
        // removes both under the same id.
        val widgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        provideLocalized(context, GENERATION) {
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
                tomorrowView = loaded.tomorrow,
                state = loaded.state,
                pickedDate = loaded.pickedDay,
                pickedView = loaded.picked,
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
        provideLocalized(context, null) {
            // The preview always shows the generic light palette.
            WidgetContent(
                colors = WidgetTheme.forVariant(WidgetVariant.LIGHT),
                handedness = PrefsModel.Handedness.RIGHT,
                today = today,
                dots = dots,
                day = day,
                tomorrowView = tomorrow,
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

/**
 * The widget body. Driven by the measured size: WidgetLayout picks the arrangement, and the
 * rail is placed on the side given by the handedness.
 */
@Composable
fun WidgetContent(
    colors: WidgetColors,
    handedness: PrefsModel.Handedness,
    today: LocalDate,
    dots: Set<Int>,
    day: DayView,
    tomorrowView: DayView?,
    state: WidgetListState,
    pickedDate: LocalDate? = today,
    pickedView: DayView? = null,
) {
    val size = LocalSize.current
    // This is chosen from LocalSize on every composition, so resizing the widget can switch the
    // arrangement.
    val layout = WidgetLayout.choose(size.width.value, size.height.value)

    // Layouts without a tomorrow section pass null even when a tomorrow view exists.
    val second = if (layout.showTomorrow) tomorrowView else null
    // On pick-a-day layouts the outer horizontal padding drops from 12dp to 8dp. The spacers
    // beside the rail and the padding around the meetings add or remove the same 4dp, so only the
    // month column gains width.
    val railBleedOut = if (layout.pickDay) 4.dp else 0.dp
    val shownPicked = if (layout.pickDay) pickedView else null
    // The pick-a-day header fill tracks whether the list is showing a picked day.
    val pick = if (layout.pickDay) MeetingsPick(otherDay = shownPicked != null) else null
    // The rail follows the picked day only on pick-a-day layouts.
    val railDriver = if (layout.pickDay) pickedDate else null

    Box(
        modifier = GlanceModifier.fillMaxSize()
            .background(ColorProvider(colors.bg))
            .cornerRadius(28.dp)
            .padding(horizontal = 12.dp - railBleedOut, vertical = 12.dp),
    ) {
        Row(
            modifier = GlanceModifier.fillMaxSize(),
        ) {
            if (handedness == PrefsModel.Handedness.LEFT) {
                // Together with the 8dp outer padding, this keeps the rail 12dp from the edge, as
                // on other layouts.
                if (layout.pickDay) Spacer(GlanceModifier.width(railBleedOut))
                Rail(colors, layout.railGrouped, dateOverride = railDriver, today = today)
                // On pick-a-day layouts this is 6dp, so the month column starts 4dp closer to the
                // rail.
                Spacer(GlanceModifier.width(10.dp - railBleedOut))
            }

            when (layout.arrangement) {
                // This arrangement passes neither pickedDate nor the header fill to its columns.
                Arrangement.COLUMNS -> {
                    MonthColumn(colors, today, dots,
                        GlanceModifier.width(118.dp).fillMaxHeight())
                    Spacer(GlanceModifier.width(10.dp))
                    // The weighted box takes whatever width is left after the rail, the fixed
                    // 118dp month column and the gaps.
                    Box(GlanceModifier.defaultWeight().fillMaxHeight()) {
                        MeetingsColumn(colors, day, second, state, layout.showCount)
                    }
                }
                Arrangement.STACK -> Column(
                    modifier = GlanceModifier.defaultWeight().fillMaxHeight(),
                ) {
                    MonthColumn(colors, today, dots,
                        GlanceModifier.fillMaxWidth(),
                        // Only pick-a-day layouts mark the picked date.
                        picked = if (layout.pickDay) pickedDate else null)
                    Spacer(GlanceModifier.height(6.dp))
                    // Meetings bleed to the widget edge only when pick-a-day calendar taps
                    // exist. Otherwise the list stays inside the normal widget padding.
                    Box(
                        modifier = GlanceModifier.fillMaxWidth().defaultWeight()
                            .padding(horizontal = railBleedOut),
                    ) {
                        if (shownPicked != null) {
                            // A picked day replaces today's list and shows no tomorrow.
                            MeetingsColumn(colors, shownPicked, null, state, layout.showCount, pick)
                        } else {
                            MeetingsColumn(colors, day, second, state, layout.showCount, pick)
                        }
                    }
                }
                // There is no month column here, so dots and pickedDate go unused.
                Arrangement.NO_MONTH -> {
                    Box(GlanceModifier.defaultWeight().fillMaxHeight()) {
                        MeetingsColumn(colors, day, second, state, layout.showCount)
                    }
                }
            }

            if (handedness == PrefsModel.Handedness.RIGHT) {
                // Mirror of the LEFT layout: the rail sits on the right, offset by the bleed.
                Spacer(GlanceModifier.width(10.dp - railBleedOut))
                Rail(colors, layout.railGrouped, dateOverride = railDriver, today = today)
                if (layout.pickDay) Spacer(GlanceModifier.width(railBleedOut))
            }
        }
    }
}
