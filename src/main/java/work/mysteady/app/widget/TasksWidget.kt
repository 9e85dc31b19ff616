/*
 * Renders a home-screen Glance widget that lists tasks from a locally stored snapshot, along with
 * the composables and helpers for its header, rows, tag chips and action plate. provideGlance
 * gathers prefs, the per-widget variant, the session token and the snapshot into a Loaded value,
 * keyed on a shared generation counter, and passes it to TasksContent, which wraps Header and
 * TasksList in FeedFrame. When the snapshot yields a redraw delay, a LaunchedEffect waits it out
 * and bumps the generation so the remembered data is rebuilt. redraw() bumps the same counter from
 * outside before asking Glance to update. plateText and plateString turn each TasksPlate case into
 * a string resource and its format arguments, and tasksColors derives the palette for each
 * variant.
 */
package work.mysteady.app.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.updateAll
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay
import work.mysteady.app.R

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

    /**
     * With Responsive mode, Glance composes the content once for each entry in SIZES and shows the
     * one that best fits the host's space.
     */
    override val sizeMode: SizeMode = SizeMode.Responsive(SIZES)

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The integer id is needed because WidgetVariants stores the variant per app widget id,
        // not per GlanceId.
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        provideLocalized(context, GENERATION) {
            // The generation is read inside the composition so a bump is seen on the next
            // recomposition. Because remember is keyed on it, load runs again only when the value
            // changes. Without the key, the first load would be kept for as long as the session
            // lasts.
            val generation = GENERATION.current()
            val loaded = remember(generation) { load(context, appWidgetId) }
            // Wait until the next release point of the loaded snapshot (plus a
            // small margin), then bump the generation so the content reloads.
            LaunchedEffect(generation) {
                // When releaseIn is null, the effect does nothing. Because the effect is keyed on
                // generation, a bump from redraw() cancels a pending delay and starts a new one
                // from the reloaded data. For example, releaseIn of 30 s gives a wait of 30,100
                // ms.
                loaded.releaseIn?.let { wait ->
                    delay(wait.toMillis() + RELEASE_MARGIN_MS)
                    // GENERATION lives in the companion, so this bump reloads every running
                    // instance, not only this one.
                    GENERATION.bump()
                }
            }
            // The arguments are positional and must stay in the parameter order of TasksContent.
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
        // It passes null where provideGlance passes GENERATION, and it has no LaunchedEffect, so
        // the preview is composed once and never reloaded.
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

    /**
     * Runs inside remember during composition and reads all its sources synchronously. The
     * snapshot may be null, which listState turns into a non-READY state and which leaves
     * releaseIn and the plate null.
     */
    private fun load(context: Context, appWidgetId: Int): Loaded {
        val model = WidgetPrefs(context).load()
        /**
         * An instance with no stored variant falls back to one derived from the global theme
         * preference and the current system dark setting.
         */
        val variant = WidgetVariants(context).get(appWidgetId)
            ?: WidgetVariant.forExisting(model.theme, WidgetTheme.systemDark(context))
        /**
         * Only the presence of a token counts here. Its value is not checked.
         */
        val signedIn = SessionStore.readToken(context) != null
        val snapshot = TaskSnapshotStore(context).read()
        // The display projection: the snapshot with its tasks arranged for
        // [now]. It feeds listState and the rendering; the unmodified snapshot
        // feeds the plate and the redraw delay.
        val now = Instant.now()
        /**
         * copy replaces only the task list and keeps every other snapshot field. The same now is
         * used for arranging, the plate and the redraw delay, so all three agree on one moment.
         */
        val ordered = snapshot?.let { it.copy(tasks = TasksModel.arranged(it.tasks, now)) }
        val state = TasksModel.listState(signedIn, ordered)
        // Only the READY and EMPTY states carry an action plate.
        val plate = if (state == TasksListState.READY || state == TasksListState.EMPTY)
            /**
             * Under NO_SESSION or LOADING the plate is null even when the snapshot would produce
             * one.
             */
            TasksModel.plate(snapshot, now) else null
        // Time until the next redraw, if there is a snapshot.
        val releaseIn = snapshot?.let { TasksModel.redrawIn(it, now) }
        /**
         * The zone comes from the prefs model. Header and TasksList use it to pick today's date,
         * so a zone change in prefs shows up after the next reload.
         */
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
            // The bump has to come before the update. Otherwise the recomposition it triggers
            // could still see the old generation, and remember would hand back stale data.
            GENERATION.bump()
            // A fresh instance is enough, because the generation is shared through the companion
            // and Glance looks instances up by class.
            TasksWidget().updateAll(context)
        }

        /**
         * Bumps the generation and redraws the given instance.
         */
        suspend fun redraw(context: Context, id: GlanceId) {
            // This bump still reloads every instance of this widget that recomposes, not only id.
            // Only the forced update is limited to id.
            GENERATION.bump()
            TasksWidget().update(context, id)
        }

        /**
         * Margin added past the release point before the generation is bumped.
         */
        internal const val RELEASE_MARGIN_MS = 100L
    }
}

/**
 * Caps the rows put into the LazyColumn. Tasks past this index are not drawn, and the open ones
 * among them are counted by tasksHidden for the "more" row.
 */
internal const val TASKS_MAX_ROWS = 20

/**
 * Reserved item id for the trailing "more" row, kept at the far end of the Long range. No key
 * returned by TasksItemKey may equal this value, or the list would hold two items with the
 * same id.
 */
internal const val MORE_ROW_ID = Long.MIN_VALUE

/**
 * The date falls back to today in zone when there is no snapshot. The count shows only in READY
 * with a positive remaining value, so zero open tasks leaves the header without meta text. For
 * example, remaining 3 is passed as both the plural quantity and its format argument.
 */
@Composable
private fun Header(
    colors: WidgetColors,
    snapshot: TaskSnapshot?,
    state: TasksListState,
    zone: ZoneId,
) {
    val context = LocalContext.current
    val day = snapshot?.day ?: LocalDate.now(zone)
    val remaining = snapshot?.let { TasksModel.remaining(it) } ?: 0
    val meta =
        if (state == TasksListState.READY && remaining > 0) {
            context.resources.getQuantityString(R.plurals.widget_tasks_count, remaining, remaining)
        } else {
            null
        }
    HeaderRow(colors, WidgetModel.shortDate(day, localeOf(context)), meta)
}

/**
 * FeedFrame supplies the lead inset to the list lambda. The header gets only the base colors,
 * while the list gets the full TasksColors.
 */
@Composable
internal fun TasksContent(
    colors: TasksColors,
    handedness: PrefsModel.Handedness,
    snapshot: TaskSnapshot?,
    state: TasksListState,
    zone: ZoneId,
    plate: TasksPlate?,
) = FeedFrame(
    colors = colors,
    handedness = handedness,
    plate = plate,
    header = { Header(colors.base, snapshot, state, zone) },
) { lead ->
    TasksList(colors, snapshot, state, lead, zone)
}

/**
 * Renders one branch per state, each offset at its start by startInset dp. In READY with a null
 * snapshot, no branch draws anything.
 */
@Composable
private fun TasksList(
    colors: TasksColors,
    snapshot: TaskSnapshot?,
    state: TasksListState,
    startInset: Int,
    zone: ZoneId,
) {
    val context = LocalContext.current
    val slot = GlanceModifier.fillMaxSize().padding(start = startInset.dp)
    when (state) {
        TasksListState.NO_SESSION ->
            Box(slot) {
                // The signed-out note is the only tappable note here: it deep-links to "today" and
                // shows a chevron.
                Note(
                    colors.base,
                    context.getString(R.string.widget_tasks_no_session),
                    deepLink(context, "today"),
                    chevron = true,
                )
            }
        TasksListState.LOADING ->
            Box(slot) {
                // The loading note passes null as its action, so no tap target is attached.
                Note(
                    colors.base,
                    context.getString(R.string.widget_tasks_loading),
                    null,
                )
            }
        TasksListState.EMPTY ->
            Box(slot, contentAlignment = Alignment.TopStart) {
                // The empty message is top-aligned and limited to two lines.
                Text(
                    text = context.getString(R.string.widget_tasks_empty),
                    modifier = GlanceModifier.padding(horizontal = 2.dp, vertical = 6.dp),
                    style =
                        TextStyle(
                            color = ColorProvider(colors.base.muted),
                            fontSize = 13.sp,
                        ),
                    maxLines = 2,
                )
            }
        TasksListState.READY ->
            if (snapshot != null) {
                // Today is taken in the widget's zone, so overdue tags follow that zone and not
                // the device default.
                val today = LocalDate.now(zone)
                // Keyed on context, so the same lambda instance is reused across recompositions of
                // this list.
                val overdueTag: (String) -> String =
                    remember(context) {
                        { date -> context.getString(R.string.widget_tasks_tag_overdue, date) }
                    }
                LazyColumn(modifier = GlanceModifier.fillMaxSize()) {
                    val rows = tasksRows(snapshot.tasks)
                    // Each row's id comes from TasksItemKey over the same capped rows. Those ids
                    // must stay distinct and must never equal MORE_ROW_ID.
                    items(
                        rows.size,
                        itemId = { TasksItemKey(rows)(it) },
                    ) {
                        // tasksItemContent returns a function that is invoked here with the item
                        // scope and the row index.
                        tasksItemContent(rows, today, zone, overdueTag, colors, startInset)(this, it)
                    }
                    // Extra row telling how many open tasks did not fit.
                    val hidden = tasksHidden(snapshot.tasks)
                    if (hidden > 0) {
                        item(itemId = MORE_ROW_ID) {
                            tasksMoreRowItem(colors, context, hidden, startInset)(this)
                        }
                    }
                }
                // The fade image is emitted after the list, 24 dp high and stretched to full width
                // by FillBounds regardless of its aspect ratio. A null contentDescription keeps it
                // out of accessibility.
                Image(
                    provider = ImageProvider(colors.base.fadeDrawable),
                    contentDescription = null,
                    modifier =
                        GlanceModifier
                            .fillMaxWidth()
                            .height(24.dp),
                    contentScale = ContentScale.FillBounds,
                )
            }
    }
}

/**
 * Picks one of three layouts by plate case. Moved and UndoFailed show text with an Undo action.
 * Overdue shows text that opens the overdue list, next to a badge that starts a transfer. Notice
 * and ToggleFailed make the whole plate one tap target.
 */
@Composable
internal fun Plate(
    colors: TasksColors,
    plate: TasksPlate,
) {
    val context = LocalContext.current
    val text = plateString(context, plate)
    val style =
        TextStyle(
            color = ColorProvider(colors.onPlate),
            fontSize = 13.sp,
        )
    // Same size and color as style, with Medium weight added. It is used only for the action
    // labels.
    val bold =
        TextStyle(
            color = ColorProvider(colors.onPlate),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    // Shared by all three layouts: 44 dp high, a rounded plate background, and more start padding
    // than end padding so the trailing action sits closer to the edge.
    val plated =
        GlanceModifier
            .fillMaxWidth()
            .height(44.dp)
            .background(ColorProvider(colors.plate))
            .cornerRadius(18.dp)
            .padding(start = 12.dp, end = 6.dp)
    when (plate) {
        is TasksPlate.Moved, is TasksPlate.UndoFailed ->
            Row(modifier = plated, verticalAlignment = Alignment.CenterVertically) {
                // defaultWeight lets the text take whatever width remains, so the Undo target
                // keeps its natural size.
                Box(modifier = GlanceModifier.defaultWeight().fillMaxHeight(), contentAlignment = Alignment.CenterStart) {
                    PlateFirstText(text, style).Content()
                }
                Spacer(GlanceModifier.width(8.dp))
                // The ripple is picked from the plate color because this target sits directly on
                // the plate.
                Box(
                    modifier =
                        GlanceModifier
                            .height(44.dp)
                            .padding(horizontal = 8.dp)
                            .clickable(
                                actionRunCallback<UndoTransferAction>(),
                                rippleOverride = pressRipple(colors.plate),
                            ),
                    contentAlignment = Alignment.Center,
                ) {
                    PlateUndoText(context, bold).Content()
                }
            }
        is TasksPlate.Overdue ->
            Row(modifier = plated, verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier =
                        GlanceModifier
                            .defaultWeight()
                            .fillMaxHeight()
                            .clickable(deepLink(context, "tasks/overdue")),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    PlateSecondText(text, style).Content()
                }
                Spacer(GlanceModifier.width(8.dp))
                // Unlike the Undo target, this ripple is chosen from the base background color.
                // That fits a badge whose own fill differs from the plate.
                Box(
                    modifier =
                        GlanceModifier
                            .height(44.dp)
                            .clickable(
                                actionRunCallback<TransferTasksAction>(),
                                rippleOverride = pressRipple(colors.base.bg),
                            ),
                    contentAlignment = Alignment.Center,
                ) {
                    PlateBadge(colors, context, bold).Content()
                }
            }
        is TasksPlate.Notice, is TasksPlate.ToggleFailed -> {
            // A conflicting toggle opens the task; anything else just dismisses the plate.
            val tapAction =
                if (plate is TasksPlate.ToggleFailed && plate.reason == ToggleFailure.CONFLICT) {
                    // A conflict opens the task itself, and the task id is also put into the
                    // intent extra under PlateOpened.EXTRA.
                    deepLink(context, "task/${plate.taskId}") {
                        putExtra(PlateOpened.EXTRA, plate.taskId)
                    }
                } else {
                    actionRunCallback<DismissPlateAction>()
                }
            Box(
                modifier = plated.clickable(tapAction),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Notice and ToggleFailed text may wrap to two lines within the fixed 44 dp
                // height.
                Text(text = text, style = style, maxLines = 2)
            }
        }
    }
}

/**
 * Picks a ripple by the surface's luminance, split at 0.5. Black (0) gets the on-dark ripple,
 * white (1) gets the on-light one, and a value of exactly 0.5 counts as light.
 */
internal fun pressRipple(surface: Color): Int =
    if (surface.luminance() < 0.5f) {
        R.drawable.widget_ripple_on_dark
    } else {
        R.drawable.widget_ripple_on_light
    }

/**
 * Returns a string or plurals resource id for each plate. Moved and Overdue return plurals ids,
 * which plateString formats with getQuantityString.
 */
internal fun plateText(plate: TasksPlate): Int =
    when (plate) {
        is TasksPlate.Moved -> R.plurals.widget_tasks_moved
        is TasksPlate.Overdue -> R.plurals.widget_tasks_carried
        is TasksPlate.UndoFailed ->
            if (plate.report == UndoReport.Network) {
                R.string.widget_tasks_undo_offline
            } else {
                R.string.widget_tasks_undo_failed
            }
        is TasksPlate.Notice ->
            when (val move = plate.state) {
                is TransferState.Done -> R.plurals.widget_tasks_moved
                is TransferState.Failed ->
                    if (move.reason == TransferFailure.NETWORK) {
                        R.string.widget_tasks_move_offline
                    } else {
                        R.string.widget_tasks_move_failed
                    }
                is TransferState.Report ->
                    when (move.report) {
                        is UndoReport.Partial -> R.string.widget_tasks_undo_partial
                        UndoReport.None -> R.string.widget_tasks_undo_none
                        // Network and Refused both map to the "late" message here, unlike
                        // UndoFailed, where Network has its own text.
                        UndoReport.Network, UndoReport.Refused -> R.string.widget_tasks_undo_late
                    }
            }
        is TasksPlate.ToggleFailed ->
            when (plate.reason) {
                ToggleFailure.CONFLICT -> R.string.widget_tasks_changed
                ToggleFailure.NETWORK ->
                    if (plate.wanted == TaskStatus.TODO) {
                        R.string.widget_tasks_unmark_offline
                    } else {
                        R.string.widget_tasks_mark_offline
                    }
                // These four reasons share one message, which differs only by the toggle
                // direction.
                ToggleFailure.REFUSED, ToggleFailure.LATE, ToggleFailure.EXPIRED, ToggleFailure.GONE ->
                    if (plate.wanted == TaskStatus.TODO) {
                        R.string.widget_tasks_unmark_failed
                    } else {
                        R.string.widget_tasks_mark_failed
                    }
            }
    }

/**
 * Supplies the format arguments that plateText's resource expects. Overdue and Moved pass count as
 * both the quantity and the argument. A Partial undo report passes back, total and their
 * difference; for example, back 2 and total 5 give 2, 5, 3.
 */
internal fun plateString(
    context: Context,
    plate: TasksPlate,
): String {
    val resources = context.resources
    return when (plate) {
        is TasksPlate.Overdue -> resources.getQuantityString(plateText(plate), plate.count, plate.count)
        is TasksPlate.Moved -> resources.getQuantityString(plateText(plate), plate.count, plate.count)
        is TasksPlate.UndoFailed -> resources.getString(plateText(plate))
        is TasksPlate.Notice -> {
            // A safe cast that yields null for Done and Failed states, which then take the plain
            // getString branch.
            val report = (plate.state as? TransferState.Report)?.report
            if (report is UndoReport.Partial) {
                resources.getString(plateText(plate), report.back, report.total, report.total - report.back)
            } else {
                resources.getString(plateText(plate))
            }
        }
        is TasksPlate.ToggleFailed -> resources.getString(plateText(plate))
    }
}

/**
 * Draws one 44 dp task row followed by a divider. done is taken from the displayed status (shown),
 * not from any other task field.
 */
@Composable
internal fun TaskRowView(
    colors: TasksColors,
    task: WidgetTask,
    tags: List<TaskTag>,
    lead: Int,
) {
    val context = LocalContext.current
    val done = task.shown == TaskStatus.DONE
    val ink = colors.base.text
    Column(modifier = GlanceModifier.fillMaxWidth()) {
        Row(
            modifier = GlanceModifier.fillMaxWidth().height(44.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            with(TaskRowItem(lead, task, context, done, colors, ink, tags)) { Content() }
        }
        // The divider is inset by lead so it starts where the row's inset content starts.
        Box(modifier = GlanceModifier.fillMaxWidth().padding(start = lead.dp)) {
            TaskRowDivider(colors).Content()
        }
    }
}

/**
 * Lays tags out in one row with 6 dp between chips and none before the first. Each kind picks its
 * own colors from TasksColors.
 */
@Composable
internal fun TagLine(
    colors: TasksColors,
    tags: List<TaskTag>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        tags.forEachIndexed { index, tag ->
            if (index > 0) Spacer(GlanceModifier.width(6.dp))
            // Exhaustive over the three kinds, so adding a kind forces a color choice here.
            val (chip, chipInk) =
                when (tag.kind) {
                    TaskTag.Kind.OVERDUE -> colors.overdue to colors.onOverdue
                    TaskTag.Kind.REMINDER -> colors.neutral to colors.onNeutral
                    TaskTag.Kind.DEADLINE -> colors.plate to colors.onPlate
                }
            // Only REMINDER gets the bell. OVERDUE and DEADLINE share the flag.
            val glyph = if (tag.kind == TaskTag.Kind.REMINDER) R.drawable.ic_widget_bell else R.drawable.ic_widget_flag
            Row(
                modifier =
                    GlanceModifier
                        .background(ColorProvider(chip))
                        .cornerRadius(8.dp)
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                with(TagLineItem(glyph, chipInk, tag)) { Content() }
            }
        }
    }
}

/**
 * Keeps at most TASKS_MAX_ROWS tasks, or all of them when the list is shorter, in the arranged
 * order.
 */
internal fun tasksRows(tasks: List<WidgetTask>): List<WidgetTask> = tasks.take(TASKS_MAX_ROWS)

// Open tasks that did not fit into the visible rows.
internal fun tasksHidden(tasks: List<WidgetTask>): Int = tasks.drop(TASKS_MAX_ROWS).count { it.shown == TaskStatus.TODO }

/**
 * Starts from the variant's base theme and adds three per-variant color pairs, each an exhaustive
 * when over the three variants. LIGHT and DARK build the overdue pair from the base accent, while
 * WALLPAPER uses fixed colors.
 */
internal fun tasksColors(variant: WidgetVariant): TasksColors {
    val base = WidgetTheme.forVariant(variant)
    val steady =
        when (variant) {
            WidgetVariant.LIGHT -> Color(0xFF7A8A5E)
            WidgetVariant.DARK -> Color(0xFF8FA073)
            WidgetVariant.WALLPAPER -> Color(0xFFC9E0B0)
        }
    val (plate, onPlate) =
        when (variant) {
            WidgetVariant.LIGHT -> Color(0xFFFFF2EB) to Color(0xFF643312)
            WidgetVariant.DARK -> Color(0xFF452F21) to Color(0xFFF0A06B)
            WidgetVariant.WALLPAPER -> Color(0xFF423241) to Color(0xFFF2B8DC)
        }
    val (overdue, onOverdue) =
        when (variant) {
            WidgetVariant.LIGHT -> base.accent to base.bg
            WidgetVariant.DARK -> base.accent to base.onAccent
            WidgetVariant.WALLPAPER -> Color(0xFFF2B8DC) to Color(0xFF2A1430)
        }
    val (neutral, onNeutral) =
        when (variant) {
            WidgetVariant.LIGHT -> Color(0xFFF9F4ED) to Color(0xFF474238)
            WidgetVariant.DARK -> Color(0xFF39322B) to base.text
            WidgetVariant.WALLPAPER -> Color(0xFF362D39) to base.text
        }
    // muted is replaced by the base text color at 70% alpha, whatever muted value the base theme
    // carried.
    return TasksColors(
        base = base.copy(muted = base.text.copy(alpha = 0.7f)),
        done = steady,
        plate = plate,
        onPlate = onPlate,
        overdue = overdue,
        onOverdue = onOverdue,
        neutral = neutral,
        onNeutral = onNeutral,
    )
}
