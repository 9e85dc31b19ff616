package work.mysteady.app.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.glance.GlanceId
import androidx.glance.LocalContext
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.updateAll
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay
import work.mysteady.app.R

/**
 * The Mixed widget: the day's tasks, errands and notes as cards ([MixedContent]), read from the
 * stored task and feed snapshots ([readFeedDay]).
 */
class MixedWidget : GlanceAppWidget() {

    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        provideLocalized(context, GENERATION) {
            val generation = GENERATION.current()
            val loaded = remember(generation) { load(context, appWidgetId) }
            // Reload just after the hold on the tapped cards is released, as the Tasks widget does.
            LaunchedEffect(generation) {
                loaded.releaseIn?.let { wait ->
                    delay(wait.toMillis() + TasksWidget.RELEASE_MARGIN_MS)
                    GENERATION.bump()
                }
            }
            MixedContent(loaded)
        }
    }

    override suspend fun providePreview(context: Context, widgetCategory: Int) {
        val preview = WidgetPreview(context)
        val feed = previewFeed(preview)
        provideLocalized(context, null) {
            MixedContent(Loaded(tasksColors(WidgetVariant.LIGHT), PrefsModel.Handedness.RIGHT, preview.zone, feed))
        }
    }

    /** The feed's states, in the order [readFeedDay] decides them. */
    enum class State { NO_SESSION, LOADING, EMPTY, READY }

    /** What one composition draws: the palette, the rail side, the day zone and the day's feed. */
    class Loaded(val colors: TasksColors, val handedness: PrefsModel.Handedness, val zone: ZoneId, feed: FeedDay) {
        val day = feed.day
        val state = feed.state
        val entries = feed.entries
        val tasks = feed.tasks
        val plate = feed.plate
        val releaseIn = feed.releaseIn
    }

    private fun load(context: Context, appWidgetId: Int): Loaded {
        val prefs = WidgetPrefs(context).load()
        // The per-widget variant wins; without one it follows the theme and the system's dark mode.
        val variant = WidgetVariants(context).get(appWidgetId)
            ?: WidgetVariant.forExisting(prefs.theme, WidgetTheme.systemDark(context))
        val zone = prefs.dayZone()
        val feed = readFeedDay(context, zone, SessionStore.readToken(context) != null, Instant.now())
        return Loaded(tasksColors(variant), prefs.handedness, zone, feed)
    }

    companion object {
        /** Shared by every instance; bumped on each redraw so the content reloads. */
        private val GENERATION = WidgetGeneration()

        suspend fun redraw(context: Context) {
            GENERATION.bump()
            MixedWidget().updateAll(context)
        }

        suspend fun redraw(context: Context, id: GlanceId) {
            GENERATION.bump()
            MixedWidget().update(context, id)
        }

        /** The sample day of the picker previews: two tasks to do, an errand and a note. */
        internal fun previewFeed(preview: WidgetPreview): FeedDay {
            val tasks = WidgetPreviewData.mixedTasks(preview.texts, preview.today, preview.zone).tasks
            val entries = WidgetPreviewData.mixedEntries(preview.texts, preview.today, preview.zone)
            return FeedDay(preview.today, State.READY, entries, tasks.associateBy { it.id }, null, null)
        }
    }
}

/** The most cards the mixed widget draws; past this, a last line says
 *  how many more there are. */
internal const val MIXED_MAX_CARDS = 20

/** The entries the widget draws: the first [MIXED_MAX_CARDS]. */
internal fun mixedCards(entries: List<FeedEntry>): List<FeedEntry> =
    entries.take(MIXED_MAX_CARDS)

/** How many tasks not done, open errands and notes did not fit. */
internal fun mixedHidden(entries: List<FeedEntry>): Int {
    // Only entries past the cap are counted, and done tasks and errands that are not open add
    // nothing. More than twenty entries can still give 0, and then no last line is shown.
    val counts = MixedModel.counts(entries.drop(MIXED_MAX_CARDS))
    return counts.tasks + counts.errands + counts.notes
}

/** The everything-to-do widget: a header with the date and, once ready,
 *  the counts, above the feed's cards. */
@Composable
internal fun MixedContent(view: MixedWidget.Loaded) {
    val context = LocalContext.current
    val counts = MixedModel.counts(view.entries)
    // The counts show only once the state is READY.
    val header = if (view.state == MixedWidget.State.READY) countText(context, counts) else null

    val hidden = mixedHidden(view.entries)
    val more =
        if (hidden > 0) {
            // The first hidden picks the plural form and the second fills in the number.
            context.resources.getQuantityString(R.plurals.widget_mix_more, hidden, hidden)
        } else {
            null
        }

    FeedFrame(view.colors, view.handedness, view.plate,
        header = {
            HeaderRow(
                colors = view.colors.base,
                dateText = WidgetModel.shortDate(view.day, localeOf(context)),
                countText = header,
            )
        },
    ) { lead ->
        FeedStack(
            colors = view.colors,
            state = view.state,
            entries = mixedCards(view.entries),
            tasks = view.tasks,
            zone = view.zone,
            lead = lead,
            // Says how many cards did not fit, if any.
            more = more,
        )
    }
}
