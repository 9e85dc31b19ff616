package work.mysteady.app.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.PreviewSizeMode
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.updateAll
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.delay

/**
 * The Everything widget: the mini month and the day's meetings on top ([readDayTop]), the day's
 * feed below ([readFeedDay]), drawn by [EverythingContent].
 */
class EverythingWidget : GlanceAppWidget() {

    override val sizeMode: SizeMode = SizeMode.Exact

    override val previewSizeMode: PreviewSizeMode = SizeMode.Responsive(
        setOf(DpSize(WidgetPreviewData.W1_WIDTH.dp, WidgetPreviewData.EVERYTHING_HEIGHT.dp)),
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        provideLocalized(context, GENERATION) {
            val generation = GENERATION.current()
            val loaded = remember(generation) { load(context, appWidgetId) }
            // Reload just after the hold on the tapped cards is released, as the Tasks widget does.
            LaunchedEffect(generation) {
                loaded.feed.releaseIn?.let { wait ->
                    delay(wait.toMillis() + TasksWidget.RELEASE_MARGIN_MS)
                    GENERATION.bump()
                }
            }
            EverythingContent(loaded)
        }
    }

    override suspend fun providePreview(context: Context, widgetCategory: Int) {
        val preview = WidgetPreview(context)
        val today = preview.today
        val zone = preview.zone
        val meetings = WidgetPreviewData.meetings(preview.texts, today, zone)
        val now = WidgetPreviewData.now(today, zone)
        val words = widgetWords(context)
        val top = DayTopView(
            WidgetModel.monthDots(meetings, YearMonth.from(today), zone),
            WidgetModel.dayView(meetings, today, now, zone, words),
            WidgetModel.tomorrowView(meetings, today, now, zone, words),
            WidgetListState.READY,
        )
        val feed = MixedWidget.previewFeed(preview)
        provideLocalized(context, null) {
            EverythingContent(Loaded(tasksColors(WidgetVariant.LIGHT), PrefsModel.Handedness.RIGHT, feed, top, today, zone))
        }
    }

    /** What one composition draws: the palette, the rail side, the feed, the top, and the day. */
    class Loaded(
        val colors: TasksColors,
        val handedness: PrefsModel.Handedness,
        val feed: FeedDay,
        val top: DayTopView,
        val today: LocalDate,
        val zone: ZoneId,
    )

    private fun load(context: Context, appWidgetId: Int): Loaded {
        val prefs = WidgetPrefs(context).load()
        // The per-widget variant wins; without one it follows the theme and the system's dark mode.
        val variant = WidgetVariants(context).get(appWidgetId)
            ?: WidgetVariant.forExisting(prefs.theme, WidgetTheme.systemDark(context))
        val zone = prefs.dayZone()
        val today = LocalDate.now(zone)
        val signedIn = SessionStore.readToken(context) != null
        val top = readDayTop(context, prefs, zone, today, signedIn)
        val feed = readFeedDay(context, zone, signedIn, Instant.now())
        return Loaded(tasksColors(variant), prefs.handedness, feed, top, today, zone)
    }

    companion object {
        /** Shared by every instance; bumped on each redraw so the content reloads. */
        private val GENERATION = WidgetGeneration()

        suspend fun redraw(context: Context) {
            GENERATION.bump()
            EverythingWidget().updateAll(context)
        }

        suspend fun redraw(context: Context, id: GlanceId) {
            GENERATION.bump()
            EverythingWidget().update(context, id)
        }
    }
}

/** How many entries the variant's bottom feed shows at most. */
const val EVERYTHING_MAX_CARDS = 8

/**
 * Whether the Everything variant's bottom feed shows. It never shows without
 * a session, and it stays hidden while both the top and the feed are still
 * loading.
 */
internal fun everythingShowsFeed(top: WidgetListState, feed: MixedWidget.State): Boolean =
    top != WidgetListState.NO_SESSION && (top != WidgetListState.LOADING || feed != MixedWidget.State.LOADING)

/** The Everything variant's bottom feed is the mixed feed cut to [EVERYTHING_MAX_CARDS]. */
fun everythingCards(entries: List<FeedEntry>): List<FeedEntry> =
    entries.take(EVERYTHING_MAX_CARDS)

/**
 * One composition on the cell:
 *
 *   row 1: mini month | meetings (weighted remaining space)
 *   row 2: count line, tapping deep-links to today
 *   row 3: the mixed feed, capped at [EVERYTHING_MAX_CARDS]
 */
@Composable
fun EverythingContent(view: EverythingWidget.Loaded) {
    val context = LocalContext.current
    val feed = view.feed
    // When the feed is hidden, its plate and entries are dropped as a whole.
    val showFeed = everythingShowsFeed(view.top.state, feed.state)
    // The count line only shows for a ready feed.
    val counter = if (showFeed && feed.state == MixedWidget.State.READY)
        // Counts come from all feed entries, not the capped cards, so the line can report more
        // than the 8 entries shown.
        countText(context, MixedModel.counts(feed.entries)) else null
    FeedFrame(
        colors = view.colors,
        handedness = view.handedness,
        plate = if (showFeed) feed.plate else null,
        header = { EverythingTop(view.colors.base, view.today, view.top, counter) },
    ) { lead ->
        if (showFeed) {
            // Only the capped cards are passed here, while the plate still comes from the whole
            // feed.
            FeedStack(
                view.colors, feed.state, everythingCards(feed.entries), feed.tasks, view.zone,
                lead, more = null,
            )
        }
    }
}

@Composable
private fun EverythingTop(colors: WidgetColors, today: LocalDate, top: DayTopView, counter: String?) {
    val context = LocalContext.current
    val size = LocalSize.current
    // The count limit for meetings follows the layout chosen for the cell's current width and
    // height.
    val showCount = WidgetLayout.choose(size.width.value, size.height.value).showCount
    Column(modifier = GlanceModifier.fillMaxWidth()) {
        // Mini month | meetings, at the height the layout reserves for this month.
        Row(
            modifier = GlanceModifier.fillMaxWidth().height(WidgetLayout.everythingTopHeight(
                YearMonth.from(today), WeekStart.of(localeOf(context)),
            ).dp),
        ) {
            // The mini month keeps a fixed 118dp width; the meetings box takes whatever width
            // remains through its weight.
            MonthColumn(
                colors, today, top.dots, GlanceModifier.width(118.dp).fillMaxHeight(),
            )
            Spacer(modifier = GlanceModifier.width(10.dp))
            Box(modifier = GlanceModifier.defaultWeight().fillMaxHeight()) {
                MeetingsColumn(colors, top.day, null, top.state, showCount)
            }
        }
        // A null counter means the feed is hidden or not ready, and row 2 is left out entirely.
        if (counter != null) {
            Text(
                counter,
                modifier = GlanceModifier.fillMaxWidth()
                    .padding(start = 2.dp, top = 6.dp)
                    .clickable(deepLink(context, "today")),
                style = TextStyle(color = ColorProvider(colors.muted), fontSize = 11.5.sp),
                maxLines = 1,
            )
        }
    }
}
