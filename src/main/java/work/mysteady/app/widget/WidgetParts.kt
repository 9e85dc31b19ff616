package work.mysteady.app.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.DateFormat
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import work.mysteady.app.MainActivity
import work.mysteady.app.R

/**
 * Shared building blocks of the widgets: a deep-link helper into
 * [MainActivity], a muted note line, and the rail of quick-create buttons.
 */

/** Builds a widget action that opens [MainActivity] on a `steady://` deep link. */
internal fun deepLink(context: Context, path: String, extras: Intent.() -> Unit = {}): Action =
    actionStartActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse("steady://$path"))
            .setClass(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .apply(extras)
    )

/**
 * The rail of quick-create buttons for tasks, notes, errands and events.
 * [grouped] stacks them with fixed gaps instead of spreading them over the
 * height. Links and descriptions aim at the day [RailDay] picks from
 * [dateOverride] and [today]; when [RailDay] also names a plate day, a short
 * caption for it sits below the buttons.
 */
@Composable
internal fun Rail(
    colors: WidgetColors,
    grouped: Boolean,
    dateOverride: LocalDate? = null,
    today: LocalDate = LocalDate.now(),
) {
    val context = LocalContext.current
    val locale = localeOf(context)
    // A null target leaves the links and descriptions without a day. The plate day is resolved
    // separately and may be null even when target is not.
    val target = RailDay.target(dateOverride, today)
    val pinned = RailDay.plate(dateOverride, today)
    // The day named in the button descriptions; null keeps them day-free.
    val spoken = target?.let {
        // getBestDateTimePattern orders the day and month fields as the locale expects, so the
        // same skeleton suits every language.
        DateTimeFormatter
            .ofPattern(DateFormat.getBestDateTimePattern(locale, "dMMMM"), locale)
            .format(it)
    }

    // The day-free string takes no argument. The for-day string takes the spoken date as its
    // format argument, so each pair of resources must agree on that.
    fun description(plain: Int, forDay: Int): String =
        if (spoken == null) context.getString(plain) else context.getString(forDay, spoken)

    Column(
        modifier = GlanceModifier.width(42.dp).fillMaxHeight(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // One modifier feeds all three spacers. Grouped gives a fixed 8dp each, so 24dp in all
        // between the four buttons. Otherwise defaultWeight splits the leftover rail height
        // equally among the three spacers, spreading the buttons from top to bottom.
        val gap = if (grouped) GlanceModifier.height(8.dp)
        else GlanceModifier.defaultWeight()
        RailButton(
            colors,
            R.drawable.ic_entity_task,
            deepLink(context, RailDay.path("task", target)),
            description(R.string.widget_quick_task, R.string.widget_quick_task_for_day)
        )
        Spacer(gap)
        RailButton(
            colors,
            R.drawable.ic_entity_note,
            deepLink(context, RailDay.path("note", target)),
            description(R.string.widget_quick_note, R.string.widget_quick_note_for_day)
        )
        Spacer(gap)
        RailButton(
            colors,
            R.drawable.ic_entity_errand,
            deepLink(context, RailDay.path("errand", target)),
            description(R.string.widget_quick_errand, R.string.widget_quick_errand_for_day)
        )
        Spacer(gap)
        RailButton(
            colors,
            R.drawable.ic_entity_event,
            deepLink(context, RailDay.path("event", target)),
            description(R.string.widget_quick_event, R.string.widget_quick_event_for_day)
        )
        // The caption appears only when a plate day exists. It is held to the 42dp rail width and
        // two lines, so a long date wraps rather than widening the rail.
        if (pinned != null) {
            // Caption naming the plate day in short form (`dM`).
            val pinnedSpoken = DateTimeFormatter
                .ofPattern(DateFormat.getBestDateTimePattern(locale, "dM"), locale)
                .format(pinned)
            Spacer(GlanceModifier.height(8.dp))
            Text(
                text = context.getString(R.string.widget_create_for_day, pinnedSpoken),
                modifier = GlanceModifier.width(42.dp),
                style = TextStyle(
                    color = ColorProvider(colors.accent),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                ),
                maxLines = 2
            )
        }
    }
}

/** One quick-create button in the rail. */
@Composable
private fun RailButton(colors: WidgetColors, icon: Int, action: Action, description: String) {
    // 42dp matches the rail width, so the button fills the rail across.
    Box(
        modifier = GlanceModifier
            .size(42.dp)
            .clickable(action)
            // The face is a decorative glyph; the button's name comes from
            // its description.
            .semantics { contentDescription = description }
    ) {
        CreateButtonFace(colors, icon, 42.dp)
    }
}

/**
 * A round button face with a tinted icon and a small accent `+` dot at its
 * top-right corner.
 */
@Composable
internal fun CreateButtonFace(colors: WidgetColors, icon: Int, size: Dp) {
    // TopEnd places the later child, the accent dot, over the face's top-right corner. Children
    // are stacked in order, so the dot must stay after the face.
    Box(modifier = GlanceModifier.size(size), contentAlignment = Alignment.TopEnd) {
        // A corner radius of half the size turns the square into a circle. The same holds for the
        // 14dp dot with its 7dp radius.
        Box(
            modifier = GlanceModifier
                .size(size)
                .background(ColorProvider(colors.railButton))
                .cornerRadius(size / 2),
            contentAlignment = Alignment.Center
        ) {
            Image(
                provider = ImageProvider(icon),
                contentDescription = null,
                modifier = GlanceModifier.size(20.dp),
                colorFilter = ColorFilter.tint(ColorProvider(colors.text))
            )
        }
        Box(
            modifier = GlanceModifier
                .size(14.dp)
                .background(ColorProvider(colors.accent))
                .cornerRadius(7.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "+",
                style = TextStyle(
                    color = ColorProvider(colors.onAccent),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}

/** A muted line filling the widget, tappable when [action] is given. */
@Composable
internal fun Note(colors: WidgetColors, text: String, action: Action?, chevron: Boolean = false) {
    // The note fills the whole widget, with only 6dp of top padding.
    NoteBody(colors, text, action, chevron, GlanceModifier.fillMaxSize().padding(top = 6.dp))
}

/** A tappable muted line ending in a chevron that opens Today. */
@Composable
internal fun MoreRow(colors: WidgetColors, text: String, startPadding: Int) {
    val context = LocalContext.current
    // This row always opens Today and always shows the chevron. The 24dp bottom padding leaves
    // room below it.
    NoteBody(
        colors,
        text,
        deepLink(context, "today"),
        chevron = true,
        GlanceModifier.fillMaxWidth().padding(start = startPadding.dp, top = 6.dp, bottom = 24.dp)
    )
}

@Composable
private fun NoteBody(
    colors: WidgetColors,
    text: String,
    action: Action?,
    chevron: Boolean,
    modifier: GlanceModifier
) {
    // With no action the line stays inert instead of taking an empty click.
    Box(
        modifier = if (action != null) modifier.clickable(action) else modifier,
        contentAlignment = Alignment.TopStart
    ) {
        Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the text take the width left over, which keeps the chevron pinned to
            // the end. Long text stops at three lines.
            Text(
                text = text,
                modifier = GlanceModifier.defaultWeight(),
                style = TextStyle(color = ColorProvider(colors.muted), fontSize = 11.sp),
                maxLines = 3
            )
            if (chevron) {
                Spacer(GlanceModifier.width(6.dp))
                Text(
                    text = LocalContext.current.getString(R.string.widget_signin_chevron),
                    style = TextStyle(color = ColorProvider(colors.muted), fontSize = 16.sp)
                )
            }
        }
    }
}
