/*
 * Picks the column's content from the list state: a note, skeleton rows, an incomplete-day view,
 * or the ready list. The ready list shows today's rows, then a labeled block of tomorrow's rows,
 * with a fade image below. Nothing here changes state; each call only reads the fields it was
 * built with.
 */
package work.mysteady.app.widget

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.layout.ContentScale
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import work.mysteady.app.R

/** The scrolling body of the widget list column: state notes, skeleton rows, the
 *  day's rows, and the bottom fade overlay. */
class MeetingsColumnBody(
    private val state: WidgetListState,
    private val colors: WidgetColors,
    private val context: Context,
    private val pick: MeetingsPick?,
    private val day: DayView,
    private val tomorrow: DayView?,
) {

    @Composable
    operator fun invoke() {
        when (state) {
            // The trailing true is passed only for this note, which links to the today deep link.
            WidgetListState.NO_SESSION ->
                Note(colors, context.getString(R.string.widget_no_session), deepLink(context, "today"), true)
            // Skeleton rows appear only when a pick exists; otherwise a plain loading note is
            // shown.
            WidgetListState.LOADING ->
                if (pick != null) SkeletonRows(colors) else Note(colors, context.getString(R.string.widget_loading), null)
            // Missing permission links to the app settings, not to a deep link.
            WidgetListState.NO_PERMISSION ->
                IncompleteDay(colors, day, context.getString(R.string.widget_calendar_title), context.getString(R.string.widget_calendar_no_permission), appSettings(context))
            WidgetListState.NONE_SELECTED ->
                IncompleteDay(colors, day, context.getString(R.string.widget_calendars_title), context.getString(R.string.widget_calendar_none_selected), deepLink(context, "calendars"))
            // A provider failure shows the day without any link.
            WidgetListState.PROVIDER_FAILED ->
                IncompleteDay(colors, day, context.getString(R.string.widget_calendar_title), context.getString(R.string.widget_calendar_provider_failed), null)
            WidgetListState.READY -> {
                // A missing tomorrow counts as empty, so the free note needs both days empty; an
                // empty today with two tomorrow rows still builds the list.
                if (day.rows.isEmpty() && tomorrow?.rows.isNullOrEmpty()) {
                    Note(colors, context.getString(R.string.widget_day_free), null)
                } else {
                    LazyColumn(modifier = GlanceModifier.fillMaxSize().padding(end = 6.dp)) {
                        val rows = day.rows
                        // When today is empty but tomorrow is not, a fixed free-day item heads the
                        // list.
                        if (rows.isEmpty()) item(itemId = FREE_ITEM_ID) { FreeDayItemContent(colors)(this) }
                        // Item ids come from the row id's hash, so an item keeps its id when rows
                        // move.
                        items(rows.size, { rows[it].id.hashCode().toLong() }) { index ->
                            val row = rows[index]
                            // All-day rows open the calendar; other rows open their event, with
                            // the id URL-encoded.
                            MeetingRowView(colors, row, deepLink(context, if (row.allDay) "calendar" else "event/" + Uri.encode(row.id)))
                        }
                        val tomorrowView = tomorrow
                        // The tomorrow label and rows appear only when tomorrow has at least one
                        // row.
                        if (tomorrowView != null && tomorrowView.rows.isNotEmpty()) {
                            item(itemId = TOMORROW_ITEM_ID) { TomorrowLabelContent(colors, context, tomorrowView)(this) }
                            val rows = tomorrowView.rows
                            // The "tomorrow:" prefix keeps these ids apart from today's when the
                            // same row id appears on both days.
                            items(rows.size, { "tomorrow:${rows[it].id}".hashCode().toLong() }) { index ->
                                val row = rows[index]
                                MeetingRowView(colors, row, deepLink(context, if (row.allDay) "calendar" else "event/" + Uri.encode(row.id)))
                            }
                        }
                    }
                    // The fade image follows the list, spanning the full width at 24dp and
                    // stretched to fill it.
                    Image(
                        provider = ImageProvider(colors.fadeDrawable),
                        contentDescription = null,
                        modifier = GlanceModifier.fillMaxWidth().height(24.dp),
                        contentScale = ContentScale.FillBounds,
                    )
                }
            }
        }
    }
}
