package work.mysteady.app.widget

import android.content.Context
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.updateAll
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay

/**
 * The Tasks widget: today's unfinished tasks, in two responsive sizes
 * (half-rail and rail-group, see [SIZES]).
 *
 * It reads only the locally stored task snapshot, the widget prefs and the
 * per-widget variant. The data is loaded per composition generation:
 * `remember(GENERATION.current())` reloads only after a redraw() bumps the
 * generation, or after the release delay below bumps it.
 */
class TasksWidget : GlanceAppWidget() {

    override val sizeMode: SizeMode = SizeMode.Responsive(SIZES)

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The numeric ID keys the per-widget variant lookup in load().
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        provideLocalized(context, GENERATION) {
            val generation = GENERATION.current()
            // The load runs synchronously inside composition and is reused across recompositions
            // until the generation changes.
            val loaded = remember(generation) { load(context, appWidgetId) }
            // Wait until the next release point of the loaded snapshot (plus a
            // small margin), then bump the generation so the content reloads.
            LaunchedEffect(generation) {
                // With no release point there is no wait and no bump. Because the effect is keyed
                // on the generation, any bump cancels this wait and starts a new one for the fresh
                // load.
                loaded.releaseIn?.let { wait ->
                    delay(wait.toMillis() + RELEASE_MARGIN_MS)
                    // This bump is shared, so every running instance reloads, not only this one.
                    GENERATION.bump()
                }
            }
            TasksContent(
                loaded.colors,
                loaded.handedness,
                loaded.snapshot,
                loaded.state,
                loaded.zone,
                loaded.plate
            )
        }
    }

    override suspend fun providePreview(context: Context, widgetCategory: Int) {
        // Picker preview: a real composition from sample task data
        // (WidgetPreviewData.tasks), in the light variant, right-handed, with
        // no action plate.
        val preview = WidgetPreview(context)
        val snapshot = WidgetPreviewData.tasks(preview.texts, preview.today, preview.zone)
        provideLocalized(context, null) {
            TasksContent(
                tasksColors(WidgetVariant.LIGHT),
                PrefsModel.Handedness.RIGHT,
                snapshot,
                TasksListState.READY,
                preview.zone,
                null
            )
        }
    }

    // The data one composition renders. releaseIn is the time until the
    // content has to be reloaded, or null when no reload is due.
    private class Loaded(
        val colors: TasksColors,
        val handedness: PrefsModel.Handedness,
        val snapshot: TaskSnapshot?,
        val state: TasksListState,
        val zone: ZoneId,
        val releaseIn: Duration?,
        val plate: TasksPlate?,
    )

    private fun load(context: Context, appWidgetId: Int): Loaded {
        val model = WidgetPrefs(context).load()
        /**
         * Falls back to the theme-based variant when no variant is stored for this widget ID.
         */
        val variant = WidgetVariants(context).get(appWidgetId)
            ?: WidgetVariant.forExisting(model.theme, WidgetTheme.systemDark(context))
        /**
         * Signed-in status depends only on whether a token is stored.
         */
        val signedIn = SessionStore.readToken(context) != null
        val snapshot = TaskSnapshotStore(context).read()
        // The display projection: the snapshot with its tasks arranged for
        // [now]. It feeds listState and the rendering; the unmodified snapshot
        // feeds the plate and the redraw delay.
        val now = Instant.now()
        /**
         * Stays null when there is no stored snapshot; listState then receives null.
         */
        val ordered = snapshot?.let { it.copy(tasks = TasksModel.arranged(it.tasks, now)) }
        val state = TasksModel.listState(signedIn, ordered)
        // Only the READY and EMPTY states carry an action plate.
        val plate = if (state == TasksListState.READY || state == TasksListState.EMPTY)
            TasksModel.plate(snapshot, now) else null
        // Time until the next redraw, if there is a snapshot.
        val releaseIn = snapshot?.let { TasksModel.redrawIn(it, now) }
        return Loaded(
            tasksColors(variant), model.handedness, ordered, state, model.dayZone(), releaseIn, plate,
        )
    }

    companion object {
        /**
         * The two responsive sizes: half-rail (250×110 dp) and rail-group
         * (250 dp wide, [WidgetLayout.RAIL_GROUP_MIN_HEIGHT] high).
         */
        val SIZES = setOf(
            DpSize(250.dp, 110.dp),
            DpSize(250.dp, WidgetLayout.RAIL_GROUP_MIN_HEIGHT.dp),
        )

        /**
         * The shared composition generation. Bumping it makes every running
         * composition reload its data on the next recomposition.
         */
        private val GENERATION = WidgetGeneration()

        /**
         * Bumps the generation and redraws every instance.
         */
        suspend fun redraw(context: Context) {
            // Bumped before the update so that the recomposition it triggers sees a new generation
            // and reloads, rather than reusing the remembered data.
            GENERATION.bump()
            TasksWidget().updateAll(context)
        }

        /**
         * Bumps the generation and redraws the given instance.
         */
        suspend fun redraw(context: Context, id: GlanceId) {
            // Bumped before the update for the same reason; the generation is shared, so other
            // running instances also reload on their next recomposition.
            GENERATION.bump()
            TasksWidget().update(context, id)
        }

        /**
         * Margin added past the release point before the generation is bumped.
         */
        private const val RELEASE_MARGIN_MS = 100L
    }
}
