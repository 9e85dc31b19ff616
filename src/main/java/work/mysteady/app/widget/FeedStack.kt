/*
 * Builds the mixed widget feed of tasks, errands and notes, and draws it with Glance. readFeedDay
 * reads the task snapshot and the feed snapshot. It merges them through FeedArrangement only when
 * a session exists and both snapshots share a day. From that it derives a State, a tasks-by-id map
 * and timing values, all packed into a FeedDay. FeedStack takes a state, entries and a tasks map
 * of the same shapes and draws either a message or a lazy list. Each entry in the list goes to
 * TaskCard, ErrandCard or NoteCard by its type. All three cards share CARD_HEIGHT and the surface
 * colour, and countText builds a summary line from per-kind counts.
 */
package work.mysteady.app.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.itemsIndexed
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
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import work.mysteady.app.R
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Empty dp space placed under every card in the READY list, the last card included.
 */
private const val CARD_GAP = 6
/**
 * Fixed dp height used by the task, errand and note cards alike, so rows line up whatever they
 * contain.
 */
private const val CARD_HEIGHT = 44

/** Joins the per-kind counts into one line, e.g. "3 tasks · 1 errand · 2 notes"; null when
 *  nothing is counted. */
fun countText(
    context: Context,
    counts: MixedModel.Counts,
): String? {
    val res = context.resources
    // Makes one localized phrase per entry of counts.parts, keeping their order; the when is
    // exhaustive over Kind, so a new kind must be mapped here before this compiles.
    val parts =
        counts.parts.map { (kind, n) ->
            val id =
                when (kind) {
                    MixedModel.Kind.TASKS -> R.plurals.widget_tasks_count
                    MixedModel.Kind.ERRANDS -> R.plurals.widget_mix_errands
                    MixedModel.Kind.NOTES -> R.plurals.widget_mix_notes
                }
            // n is passed twice: once to pick the plural form and once as the format argument, so
            // n = 1 selects the singular wording and prints "1".
            res.getQuantityString(id, n, n)
        }
    if (parts.isEmpty()) return null
    // The separator comes from resources, so the joined line follows the current locale.
    return parts.joinToString(context.getString(R.string.mixed_widget_count_separator))
}

/**
 * Reads both widget snapshots and turns them into a FeedDay for the given zone and instant;
 * hasSession decides whether anything is arranged at all.
 */
fun readFeedDay(
    context: Context,
    zone: ZoneId,
    hasSession: Boolean,
    now: Instant,
): FeedDay {
    // A null task snapshot means no data is available yet, which yields LOADING below when a
    // session exists.
    val tasks = TaskSnapshotStore(context).read()

    // Errands and notes only join the tasks when both snapshots are of the same day.
    val feed = FeedSnapshotStore(context).read()?.takeIf { tasks != null && it.day == tasks.day }
    // No arrangement happens without a session or a task snapshot; if the feed snapshot was
    // dropped for a day mismatch, only tasks are arranged, with empty errand and note lists.
    val entries =
        if (!hasSession || tasks == null) {
            emptyList()
        } else {
            FeedArrangement.arranged(
                tasks = tasks.tasks,
                errands = feed?.errands.orEmpty(),
                notes = feed?.notes.orEmpty(),
                day = tasks.day,
                zone = zone,
                now = now,
            )
        }

    val state =
        when {
            // The order matters: a missing session wins even if a stale snapshot exists, and EMPTY
            // covers a snapshot whose arrangement has no entries, e.g. zero tasks and no same-day
            // feed.
            !hasSession -> MixedWidget.State.NO_SESSION
            tasks == null -> MixedWidget.State.LOADING
            entries.isEmpty() -> MixedWidget.State.EMPTY
            else -> MixedWidget.State.READY
        }

    // With no snapshot the day falls back to today in [zone]; plate is null outside READY and
    // EMPTY, and releaseIn is null without a snapshot.
    return FeedDay(
        day = tasks?.day ?: LocalDate.now(zone),
        state = state,
        entries = entries,
        tasks = tasks?.tasks.orEmpty().associateBy { it.id },
        plate = tasks?.takeIf { state == MixedWidget.State.READY || state == MixedWidget.State.EMPTY }
            ?.let { TasksModel.plate(it, now) },
        releaseIn = tasks?.let { TasksModel.redrawIn(it, now) },
    )
}

/** The feed's cards for [state], each indented by [lead] dp; [more] adds a closing row when set. */
@Composable
fun FeedStack(
    colors: TasksColors,
    state: MixedWidget.State,
    entries: List<FeedEntry>,
    tasks: Map<String, WidgetTask>,
    zone: ZoneId,
    lead: Int,
    more: String?,
) {
    // Strings and deep links below are resolved against the widget's Glance context.
    val context = LocalContext.current
    // The three message states share this start padding of lead dp; READY instead pads each row,
    // so the list itself spans the full width.
    val modifier = GlanceModifier.fillMaxSize().padding(start = lead.dp)
    when (state) {
        // Signed-out state: the note deep-links to "today".
        MixedWidget.State.NO_SESSION ->
            Box(modifier) {
                Note(
                    colors.base,
                    context.getString(R.string.widget_tasks_no_session),
                    deepLink(context, "today"),
                    true,
                )
            }
        // No action is passed here, unlike the signed-out note.
        MixedWidget.State.LOADING ->
            Box(modifier) {
                Note(colors.base, context.getString(R.string.widget_tasks_loading), null)
            }
        MixedWidget.State.EMPTY ->
            Box(modifier, contentAlignment = Alignment.TopStart) {
                // The empty message is limited to two lines at 13sp in the muted colour.
                Text(
                    context.getString(R.string.widget_mix_empty),
                    GlanceModifier.padding(horizontal = 2.dp, vertical = 6.dp),
                    TextStyle(color = ColorProvider(colors.base.muted), fontSize = 13.sp),
                    maxLines = 2,
                )
            }
        MixedWidget.State.READY -> {
            // Today is read once per composition and handed to every card, so all cards compare
            // against the same date.
            val today = LocalDate.now(zone)
            LazyColumn(GlanceModifier.fillMaxSize()) {
                // Row ids come from the hash of entry.id, so a row keeps its id across updates as
                // long as its entry id is unchanged.
                itemsIndexed(entries, itemId = { _, entry -> entry.id.hashCode().toLong() }) { index, entry ->
                    Column(GlanceModifier.fillMaxWidth().padding(start = lead.dp)) {
                        // A task entry is looked up in tasks by id; if the id is missing, nothing
                        // is drawn for it, yet the gap spacer below is still added.
                        when (entry) {
                            is FeedEntry.Task -> tasks[entry.id]?.let { TaskCard(colors, it, index, today, zone) }
                            is FeedEntry.Errand -> ErrandCard(colors, entry.item, today)
                            is FeedEntry.Note -> NoteCard(colors, entry.item, zone)
                        }
                        // The spacer sits inside each row's column, so the gap scrolls together
                        // with the card.
                        Spacer(GlanceModifier.height(CARD_GAP.dp))
                    }
                }
                // The closing row is added only when more is non-null, under the fixed MORE_ROW_ID
                // and with the same lead indent.
                if (more != null) {
                    item(MORE_ROW_ID) { MoreRow(colors.base, more, lead) }
                }
            }
            // Emitted after the list in the caller's layout: a 24dp full-width fade drawable,
            // stretched to fit with FillBounds.
            Image(
                provider = ImageProvider(colors.base.fadeDrawable),
                contentDescription = null,
                modifier = GlanceModifier.fillMaxWidth().height(24.dp),
                contentScale = ContentScale.FillBounds,
            )
        }
    }
}

/** The fill every card sits on. */
private val TasksColors.surface: Color
    get() = base.railButton

/**
 * Draws one task as a rounded 44dp row with two tap targets: the check circle runs
 * ToggleTaskAction with the task id and the list index as SLOT, and the rest opens the task's deep
 * link.
 */
@Composable
private fun TaskCard(
    colors: TasksColors,
    task: WidgetTask,
    index: Int,
    today: LocalDate,
    zone: ZoneId,
) {
    val context = LocalContext.current
    // Done is judged from task.shown, and it drives the circle image, the tint, the description
    // and the title colour.
    val done = task.shown == TaskStatus.DONE
    val text = colors.base.text
    // The overdue formatter is remembered per context, so recompositions reuse one lambda;
    // TasksModel.tags calls it with a date string to build the overdue tag.
    val overdue = remember(context) { { date: String -> context.getString(R.string.widget_tasks_tag_overdue, date) } }
    val tags = TasksModel.tags(task.shown, task.deadlineDate, task.deadlineTime, task.reminderAt, today, zone, overdue)
    Row(
        modifier =
            GlanceModifier
                .fillMaxWidth()
                .height(CARD_HEIGHT.dp)
                .background(ColorProvider(colors.surface))
                .cornerRadius(22.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check circle toggles the task; the rest of the card opens it.
        Box(
            modifier =
                GlanceModifier
                    .width(44.dp)
                    .fillMaxHeight()
                    .padding(start = 12.dp)
                    .clickable(
                        actionRunCallback<ToggleTaskAction>(
                            actionParametersOf(TaskToggleWork.TASK_ID to task.id, TaskToggleWork.SLOT to index),
                        ),
                    ),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The ring or fill image also carries the accessible label, which names the action the
            // tap will perform on this task title.
            Box(GlanceModifier.size(22.dp), contentAlignment = Alignment.Center) {
                Image(
                    provider = ImageProvider(if (done) R.drawable.widget_task_fill else R.drawable.widget_task_ring),
                    contentDescription =
                        context.getString(
                            if (done) R.string.widget_tasks_mark_todo else R.string.widget_tasks_mark_done,
                            task.title,
                        ),
                    modifier = GlanceModifier.size(22.dp),
                    colorFilter = ColorFilter.tint(ColorProvider(if (done) colors.done else colors.base.muted)),
                )
                if (done) {
                    // The check mark is tinted with the card surface, so on a done task it reads
                    // as a cut-out in the filled circle.
                    Image(
                        provider = ImageProvider(R.drawable.ic_widget_check),
                        contentDescription = null,
                        modifier = GlanceModifier.size(13.dp),
                        colorFilter = ColorFilter.tint(ColorProvider(colors.surface)),
                    )
                }
            }
        }
        // defaultWeight gives this column whatever width the 44dp check box leaves over.
        Column(
            modifier =
                GlanceModifier
                    .defaultWeight()
                    .fillMaxHeight()
                    .padding(end = 12.dp)
                    .clickable(deepLink(context, "task/" + task.id)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                task.title,
                style = TextStyle(color = ColorProvider(if (done) colors.base.muted else text), fontSize = 14.sp),
                maxLines = 1,
            )
            // The tag line appears only when tags exist; they are joined with " · " and clipped to
            // one line.
            if (tags.isNotEmpty()) {
                Text(
                    tags.joinToString(" · ") { it.text },
                    style = TextStyle(color = ColorProvider(colors.base.muted), fontSize = 11.5.sp),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Draws an errand as an outlined card that deep-links to the errand; any status other than OPEN
 * mutes the title.
 */
@Composable
private fun ErrandCard(
    colors: TasksColors,
    errand: FeedErrand,
    today: LocalDate,
) {
    val context = LocalContext.current
    val text = colors.base.text
    val closed = errand.status != ErrandStatus.OPEN
    // Today, yesterday and tomorrow get fixed strings; any other date is formatted by
    // WidgetModel.shortDate in the context's locale.
    val due =
        when (val dueOn = MixedModel.due(errand.dueDate, today)) {
            MixedModel.Due.Today -> context.getString(R.string.widget_mix_due_today)
            MixedModel.Due.Yesterday -> context.getString(R.string.widget_mix_due_yesterday)
            MixedModel.Due.Tomorrow -> context.getString(R.string.widget_mix_due_tomorrow)
            is MixedModel.Due.On -> WidgetModel.shortDate(dueOn.date, localeOf(context))
        }
    // An outlined card: the outer box paints the rim, the inner one the surface.
    Box(
        modifier =
            GlanceModifier
                .fillMaxWidth()
                .height(CARD_HEIGHT.dp)
                .background(ColorProvider(MixedModel.outline(text, colors.surface)))
                .cornerRadius(22.dp)
                .padding(1.5.dp)
                .clickable(deepLink(context, "errand/" + errand.id)),
    ) {
        // The inner radius of 20.5dp equals the outer 22dp minus the 1.5dp rim padding, so the
        // inner corners follow the rim evenly.
        Box(
            modifier =
                GlanceModifier
                    .fillMaxSize()
                    .background(ColorProvider(colors.surface))
                    .cornerRadius(20.5.dp)
                    .padding(horizontal = 10.5.dp, vertical = 2.5.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Two one-line texts: the title, then the due line in muted 11.5sp.
            Column(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    errand.title,
                    style = TextStyle(color = ColorProvider(if (closed) colors.base.muted else text), fontSize = 14.sp),
                    maxLines = 1,
                )
                Text(
                    due,
                    style = TextStyle(color = ColorProvider(colors.base.muted), fontSize = 11.5.sp),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Draws a note as a card whose background drawable is tinted to the surface colour, with a folded
 * corner, the preview, an optional label and a time; tapping it opens the note's deep link.
 */
@Composable
private fun NoteCard(
    colors: TasksColors,
    note: FeedNote,
    zone: ZoneId,
) {
    val context = LocalContext.current
    val base = colors.base
    // The time string may be empty, in which case no time column is added below.
    val time = MixedModel.noteTime(note.createdAt, zone)
    Box(
        modifier =
            GlanceModifier
                .fillMaxWidth()
                .height(CARD_HEIGHT.dp)
                .clickable(deepLink(context, "note/" + note.id)),
    ) {
        Image(
            provider = ImageProvider(R.drawable.widget_note_card),
            contentDescription = null,
            modifier = GlanceModifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
            colorFilter = ColorFilter.tint(ColorProvider(colors.surface)),
        )
        // The folded top-right corner: a cut in the background colour with the fold drawn over it.
        Box(GlanceModifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
            // Both images are 12dp and stacked: the cut, tinted with the widget background, is
            // drawn first, and the fold is painted over it.
            Box(GlanceModifier.size(12.dp)) {
                Image(
                    provider = ImageProvider(R.drawable.widget_note_cut),
                    contentDescription = null,
                    modifier = GlanceModifier.size(12.dp),
                    colorFilter = ColorFilter.tint(ColorProvider(base.bg)),
                )
                Image(
                    provider = ImageProvider(R.drawable.widget_note_fold),
                    contentDescription = null,
                    modifier = GlanceModifier.size(12.dp),
                    colorFilter = ColorFilter.tint(ColorProvider(MixedModel.fold(base.text, base.bg))),
                )
            }
        }
        // There is no end padding here, so the time column supplies its own 8dp end inset.
        Row(
            modifier = GlanceModifier.fillMaxSize().padding(start = 12.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(GlanceModifier.defaultWeight(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    note.preview,
                    style = TextStyle(color = ColorProvider(base.text), fontSize = 14.sp),
                    maxLines = 1,
                )
                // The label line is added only for notes that have a label.
                note.label?.let {
                    Text(
                        it,
                        style = TextStyle(color = ColorProvider(base.muted), fontSize = 11.5.sp),
                        maxLines = 1,
                    )
                }
            }
            // The top padding of 3dp places the time near the card's top edge, below the folded
            // corner, rather than centred.
            if (time.isNotEmpty()) {
                Column(GlanceModifier.fillMaxHeight().padding(top = 3.dp, end = 8.dp)) {
                    Text(
                        time,
                        style = TextStyle(color = ColorProvider(base.muted), fontSize = 10.5.sp),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
