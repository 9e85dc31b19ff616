/*
 * Builds the data for a Glance home-screen widget that shows a day's meetings beside a month grid,
 * and composes the pieces that draw it. readDayTop reads the stored snapshot once and derives the
 * day, tomorrow and picked-day views, the list state and the month's dot set into a DayTopView,
 * which MonthColumn and MeetingsColumn then render. MonthColumn either draws a read-only grid that
 * opens the calendar deep link, or hands off to PickMonth when a picked date is given, where each
 * cell is its own tap target. Both grids share monthCells and MonthHeader, so the leading blanks
 * and the Sunday column follow the locale's week start.
 */
package work.mysteady.app.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.format.DateFormat
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import work.mysteady.app.R
import work.mysteady.app.calendar.DeviceCalendarReader

// Stable list item ids for the rows that are not events.
internal const val FREE_ITEM_ID = -1L
/**
 * Kept apart from FREE_ITEM_ID so that the two non-event rows never share an id.
 */
internal const val TOMORROW_ITEM_ID = -2L

/**
 * One pass over the snapshot to build the day + month blocks.
 */
fun readDayTop(
    context: Context,
    prefs: PrefsModel,
    zone: ZoneId,
    today: LocalDate,
    hasSession: Boolean,
    pickedDay: LocalDate = today,
): DayTopView {
    // A missing snapshot is read as an empty event list so the day views still build; the null
    // itself is checked again below to drive listState and the dots.
    val snapshot = SnapshotStore(context).read()
    val events = snapshot?.events ?: emptyList()
    // One Instant is taken and passed to every view, so today, tomorrow and the picked day all
    // agree on the current moment.
    val now = Instant.now()
    val words = widgetWords(context)
    val day = WidgetModel.dayView(events, today, now, zone, words)
    val tomorrow = WidgetModel.tomorrowView(events, today, now, zone, words)
    val granted = DeviceCalendarReader(context).granted()
    // The comparison with true makes a missing snapshot count as not failed.
    val failed = snapshot?.deviceProviderFailed == true
    // Combines the permission, the number of chosen device calendars, the failure flag and whether
    // the widget prefs are configured; the result only feeds listState here.
    val deviceState = WidgetModel.deviceState(granted, prefs.deviceCalendarIds.size, failed, WidgetPrefs(context).configured())
    val listState = WidgetModel.listState(hasSession, snapshot != null, deviceState)
    // Dots are day-of-month numbers for today's month, and they are shown only when there is both
    // a snapshot and a session; otherwise the grid gets no markers.
    val dots = if (snapshot != null && hasSession) {
        WidgetModel.monthDots(events, YearMonth.from(today), zone)
    } else {
        emptySet()
    }
    // The other-day view is built only when a day other than today is picked.
    val otherDay = if (pickedDay != today) WidgetModel.otherDayView(events, pickedDay, now, zone, words) else null
    return DayTopView(dots, day, tomorrow, listState, otherDay)
}

/**
 * Opens this app's system settings page.
 */
internal fun appSettings(context: Context): Action =
    actionStartActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )

/** The narrow weekday labels in the week order of the locale. */
private fun weekdays(locale: Locale): List<String> =
    WeekStart.days(WeekStart.of(locale)).map {
        // NARROW_STANDALONE is the shortest standalone form of the weekday name, so the labels fit
        // in one grid column.
        it.getDisplayName(java.time.format.TextStyle.NARROW_STANDALONE, locale)
    }

/** The month grid of today's month; with a picked day it becomes the tappable picker. */
@Composable
fun MonthColumn(
    colors: WidgetColors,
    today: LocalDate,
    dots: Set<Int>,
    modifier: GlanceModifier,
    picked: LocalDate? = null,
) {
    // In picker mode the clickable deep-link grid below is never built, because this branch
    // returns early.
    if (picked != null) {
        PickMonth(colors, today, picked, dots, modifier)
        return
    }
    val context = LocalContext.current
    val rowHeight = WidgetLayout.MONTH_ROW_HEIGHT.dp
    val month = YearMonth.from(today)
    // Example: with 2 leading blanks, a 30-day month gives 32 cells padded to 35, so chunked(7)
    // yields five full week rows.
    val cells = monthCells(month, WeekStart.of(localeOf(context)))
    Column(
        modifier = modifier.clickable(deepLink(context, "calendar")),
    ) {
        MonthHeader(colors, month, GlanceModifier)
        // Each week row has a fixed height, and every cell takes equal weight, so the seven cells
        // share the width evenly.
        cells.chunked(7).forEach { week ->
            Row(modifier = GlanceModifier.fillMaxWidth().height(rowHeight)) {
                week.forEach { day ->
                    Box(
                        modifier = GlanceModifier.defaultWeight().height(rowHeight),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Blank cells still get their weighted Box, which keeps the day columns
                        // aligned under the weekday labels.
                        if (day != null) {
                            val date = month.atDay(day)
                            // Sunday is found from the real weekday of the date, not from the
                            // column, so the colour stays right whatever day the week starts on.
                            DayCell(colors, day, date == today, date.dayOfWeek == DayOfWeek.SUNDAY, day in dots)
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun DayCell(colors: WidgetColors, day: Int, isToday: Boolean, sunday: Boolean, dot: Boolean) {
    // Today is drawn as a filled 21dp circle with a bold number in the on-accent colour, and it
    // shows no event dot.
    if (isToday) {
        Box(
            modifier = GlanceModifier.size(21.dp).background(ColorProvider(colors.accent)).cornerRadius(11.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                day.toString(),
                style = TextStyle(color = ColorProvider(colors.onAccent), fontSize = 11.sp, fontWeight = FontWeight.Bold),
            )
        }
        return
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            day.toString(),
            style = TextStyle(color = ColorProvider(if (sunday) colors.sunday else colors.text), fontSize = 11.sp),
        )
        // The dot box is always drawn, transparent when there are no events, so every cell has the
        // same height and the numbers line up.
        Box(
            modifier = GlanceModifier.size(3.dp)
                .background(ColorProvider(if (dot) colors.accent else Color.Transparent))
                .cornerRadius(2.dp),
        ) {}
    }
}

/** The day cells of a month in rows of seven: leading blanks, the days, then trailing blanks. */
fun monthCells(month: YearMonth, first: DayOfWeek): List<Int?> {
    // 42 is six rows of seven, the most a month can need: 6 leading blanks plus 31 days is 37,
    // padded to 42.
    val cells = ArrayList<Int?>(42)
    repeat(WidgetLayout.leadingBlanks(month, first)) { cells.add(null) }
    for (day in 1..month.lengthOfMonth()) {
        cells.add(day)
    }
    // Pads the last week, for example 3 blanks plus 31 days is 34 cells, filled up to 35.
    while (cells.size % 7 != 0) {
        cells.add(null)
    }
    return cells
}

/** Month title plus the narrow weekday labels in week order, with the Sunday column marked. */
@Composable
internal fun MonthHeader(colors: WidgetColors, month: YearMonth, modifier: GlanceModifier) {
    val context = LocalContext.current
    Text(
        WidgetModel.monthTitle(month, localeOf(context)),
        modifier = modifier.padding(start = 3.dp).height(WidgetLayout.MONTH_TITLE_HEIGHT.dp),
        style = TextStyle(color = ColorProvider(colors.text), fontSize = 12.sp, fontWeight = FontWeight.Bold),
        maxLines = 1,
    )
    val locale = localeOf(context)
    // indexOf gives -1 if Sunday is not in the list, and then no label gets the Sunday colour.
    val sundayColumn = WeekStart.days(WeekStart.of(locale)).indexOf(DayOfWeek.SUNDAY)
    Row(modifier = GlanceModifier.fillMaxWidth().height(WidgetLayout.MONTH_WEEKDAYS_HEIGHT.dp)) {
        weekdays(locale).forEachIndexed { index, label ->
            Box(modifier = GlanceModifier.defaultWeight(), contentAlignment = Alignment.Center) {
                Text(
                    label,
                    style = TextStyle(
                        color = ColorProvider(if (index == sundayColumn) colors.sunday else colors.muted),
                        fontSize = 10.sp,
                    ),
                )
            }
        }
    }
}

/** The month grid with every day a tap target for picking it. */
@Composable
private fun PickMonth(
    colors: WidgetColors,
    today: LocalDate,
    picked: LocalDate,
    dots: Set<Int>,
    modifier: GlanceModifier,
) {
    val context = LocalContext.current
    val month = YearMonth.from(today)
    val rowHeight = WidgetLayout.MONTH_PICK_ROW_HEIGHT.dp
    val overhang = WidgetLayout.MONTH_PICK_OVERHANG.dp
    val locale = localeOf(context)
    // The locale's best pattern for day plus full month name, used to build the spoken description
    // of each picker cell.
    val spoken = DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, "dMMMM"), locale)
    Column(modifier = modifier) {
        // Only the header is inset by the overhang; the week rows below span the full width.
        Column(modifier = GlanceModifier.fillMaxWidth().padding(horizontal = overhang)) {
            // PickMonthHeader returns a composable that is invoked with this Column's scope.
            PickMonthHeader(colors, month, context)(this)
        }
        monthCells(month, WeekStart.of(locale)).chunked(7).forEach { week ->
            Row(modifier = GlanceModifier.fillMaxWidth().height(rowHeight)) {
                // The row's content comes from a composable returned by PickMonthWeekRow, invoked
                // with the Row scope.
                PickMonthWeekRow(week, rowHeight, month, spoken, today, picked, colors, dots, context)(this)
            }
        }
    }
}

/**
 * The spoken role of a picker cell, or null when it is neither today nor the picked day.
 */
fun dayCellWords(isToday: Boolean, isPicked: Boolean): Int? = when {
    // The combined case must come first; otherwise a day that is both today and picked would match
    // only the today branch.
    isToday && isPicked -> R.string.widget_day_today_selected
    isToday -> R.string.widget_day_today
    isPicked -> R.string.widget_day_selected
    else -> null
}

@Composable
internal fun PickCell(
    colors: WidgetColors,
    day: Int,
    isToday: Boolean,
    isPicked: Boolean,
    sunday: Boolean,
    dot: Boolean,
    description: String,
    action: Action,
) {
    // A picked number sits on the accent circle, so it uses the on-accent colour; otherwise it is
    // the Sunday or normal text colour.
    val numberColor = if (isPicked) colors.onAccent else if (sunday) colors.sunday else colors.text
    val number: @Composable () -> Unit = {
        Text(
            day.toString(),
            style = TextStyle(
                color = ColorProvider(numberColor),
                fontSize = 11.sp,
                fontWeight = if (isPicked) FontWeight.Bold else FontWeight.Normal,
            ),
        )
    }
    Box(
        modifier = GlanceModifier.fillMaxSize().clickable(action).semantics {
            contentDescription = description
        },
        contentAlignment = Alignment.Center,
    ) {
        // The picked day beats today.
        when {
            // When the picked day is also today, this branch wins; both branches draw the same
            // 28dp accent circle, but only the picked number varies its weight through number().
            isPicked -> Box(
                modifier = GlanceModifier.size(28.dp).background(ColorProvider(colors.accent)).cornerRadius(14.dp),
                contentAlignment = Alignment.Center,
            ) { number() }
            isToday -> Box(
                modifier = GlanceModifier.size(28.dp).background(ColorProvider(colors.accent)).cornerRadius(14.dp),
                contentAlignment = Alignment.Center,
            ) { Text(day.toString(), style = TextStyle(color = ColorProvider(colors.onAccent), fontSize = 11.sp, fontWeight = FontWeight.Bold)) }
            else -> number()
        }
        // The dot is overlaid at the bottom of the cell through a full-size box with bottom
        // padding, and it turns on-accent when picked so that it stays visible.
        if (dot) {
            Box(modifier = GlanceModifier.fillMaxSize().padding(bottom = 4.dp), contentAlignment = Alignment.BottomCenter) {
                Box(
                    modifier = GlanceModifier.size(3.dp)
                        .background(ColorProvider(if (isPicked) colors.onAccent else colors.accent))
                        .cornerRadius(2.dp),
                ) {}
            }
        }
    }
}

/** The header line and the event list of the shown day. */
@Composable
fun MeetingsColumn(
    colors: WidgetColors,
    day: DayView,
    tomorrow: DayView?,
    state: WidgetListState,
    showCount: Boolean,
    pick: MeetingsPick? = null,
) {
    val context = LocalContext.current
    // A picked day other than today gets the back-to-today link in its header.
    val otherDay = pick != null && pick.otherDay
    Column(modifier = GlanceModifier.fillMaxSize()) {
        Row(
            modifier = GlanceModifier.fillMaxWidth().height(18.dp).padding(start = 2.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The header is a fixed 18dp row aligned to the bottom; its content comes from a
            // composable returned by DayRowContent.
            DayRowContent(context, otherDay, day, colors, showCount, pick, state)(this)
        }
        // The body takes the remaining height through defaultWeight and sits at the bottom of that
        // space.
        Box(
            modifier = GlanceModifier.fillMaxWidth().defaultWeight(),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // MeetingsColumnBody returns a composable that is invoked here with no scope.
            MeetingsColumnBody(state, colors, context, pick, day, tomorrow)()
        }
    }
}

/** A warning on top of the rows that could still be read. */
@Composable
fun IncompleteDay(
    colors: WidgetColors,
    day: DayView,
    title: String,
    sub: String,
    action: Action?,
) {
    val context = LocalContext.current
    Column(modifier = GlanceModifier.fillMaxSize().padding(end = 6.dp)) {
        WarningRow(colors, title, sub, action)
        // The rows come through WidgetModel.rowsWithWarning rather than straight from day.rows.
        for (row in WidgetModel.rowsWithWarning(day.rows)) {
            // All-day rows open the calendar, and timed rows open their own event; the id is
            // URI-encoded so that characters such as a slash cannot split the link path.
            val link = if (row.allDay) "calendar" else "event/" + Uri.encode(row.id)
            MeetingRowView(colors, row, deepLink(context, link))
        }
    }
}

@Composable
private fun WarningRow(colors: WidgetColors, title: String, sub: String, action: Action?) {
    val modifier = GlanceModifier.fillMaxWidth()
    // The warning is tappable only when an action is given, and the sub line then takes the accent
    // colour to show that it can be tapped.
    Column(modifier = if (action != null) modifier.clickable(action) else modifier) {
        Row(
            modifier = GlanceModifier.fillMaxWidth().padding(vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = GlanceModifier.defaultWeight()) {
                Text(
                    title,
                    style = TextStyle(color = ColorProvider(colors.text), fontSize = 12.sp, fontWeight = FontWeight.Bold),
                    maxLines = 1,
                )
                Text(
                    sub,
                    style = TextStyle(color = ColorProvider(if (action != null) colors.accent else colors.muted), fontSize = 11.sp),
                    maxLines = 2,
                )
            }
        }
        // The 1dp divider matches the one under each meeting row, so the warning reads as part of
        // the list.
        Box(modifier = GlanceModifier.fillMaxWidth().height(1.dp).background(ColorProvider(colors.divider))) {}
    }
}

/** Placeholder rows while there is nothing to show yet. */
@Composable
internal fun SkeletonRows(colors: WidgetColors) {
    // A 10% alpha of the text colour gives a shade that follows the light or dark palette.
    val shade = ColorProvider(colors.text.copy(alpha = 0.1f))
    Column(modifier = GlanceModifier.fillMaxSize()) {
        // Three placeholder rows of 42dp, each followed by the same divider as real rows.
        repeat(3) {
            Row(
                modifier = GlanceModifier.fillMaxWidth().height(42.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SkeletonRowsContent(shade)(this)
            }
            Box(modifier = GlanceModifier.fillMaxWidth().height(1.dp).background(ColorProvider(colors.divider))) {}
        }
    }
}

@Composable
internal fun GroupLabel(colors: WidgetColors, label: String) {
    // Kotlin's uppercase() uses invariant rules, so the label is not cased by the device locale.
    Text(
        label.uppercase(),
        modifier = GlanceModifier.fillMaxWidth().padding(start = 2.dp, top = 10.dp, end = 2.dp, bottom = 2.dp),
        style = TextStyle(color = ColorProvider(colors.muted), fontSize = 10.5.sp),
        maxLines = 1,
    )
}

@Composable
internal fun FreeDayLine(colors: WidgetColors) {
    // The text is taken from the current Glance context, so it follows the app's string resources
    // for the device language.
    Text(
        LocalContext.current.getString(R.string.widget_day_free),
        modifier = GlanceModifier.fillMaxWidth().padding(top = 6.dp, bottom = 2.dp),
        style = TextStyle(color = ColorProvider(colors.muted), fontSize = 11.sp),
        maxLines = 2,
    )
}

@Composable
internal fun MeetingRowView(colors: WidgetColors, row: MeetingRow, action: Action) {
    val subStyle = TextStyle(color = ColorProvider(colors.muted), fontSize = 11.5.sp)
    // The clickable spans the whole column, divider included, so a tap anywhere on the row opens
    // the action.
    Column(modifier = GlanceModifier.fillMaxWidth().clickable(action)) {
        Row(
            modifier = GlanceModifier.fillMaxWidth().padding(vertical = 3.5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // RowContent returns a composable that is invoked with this Row's scope, using the
            // shared muted style for its secondary text.
            RowContent(colors, row, subStyle)(this)
        }
        Box(modifier = GlanceModifier.fillMaxWidth().height(1.dp).background(ColorProvider(colors.divider))) {}
    }
}
