package work.mysteady.app.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.glance.LocalContext
import work.mysteady.app.R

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
                c = view.colors.base,
                date = WidgetModel.shortDate(view.day, localeOf(context)),
                count = header,
            )
        },
    ) { slot ->
        FeedStack(
            c = view.colors,
            state = view.state,
            feed = mixedCards(view.entries),
            tasks = view.tasks,
            zone = view.zone,
            slot = slot,
            // Says how many cards did not fit, if any.
            more = more,
        )
    }
}
