package work.mysteady.app.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.defaultWeight
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.time.LocalDate
import java.time.YearMonth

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
    ) { span ->
        if (showFeed) {
            // Only the capped cards are passed here, while the plate still comes from the whole
            // feed.
            FeedStack(
                view.colors, feed.state, everythingCards(feed.entries), feed.tasks, view.zone,
                span, hunt = null,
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
    val count = WidgetLayout.choose(size.width, size.height).showCount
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
                MeetingsColumn(colors, top.day, null, top.state, count)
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
