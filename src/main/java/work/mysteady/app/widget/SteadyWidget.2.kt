package work.mysteady.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.unit.ColorProvider
import java.time.LocalDate

/**
 * The widget body. Driven by the measured size: WidgetLayout picks the arrangement, and the
 * rail is placed on the side given by the handedness.
 */
@Composable
fun WidgetContent(
    colors: WidgetColors,
    handedness: PrefsModel.Handedness,
    today: LocalDate,
    dots: Set<Int>,
    day: DayView,
    tomorrowView: DayView?,
    state: WidgetListState,
    pickedDate: LocalDate? = today,
    pickedView: DayView? = null,
) {
    val size = LocalSize.current
    // This is chosen from LocalSize on every composition, so resizing the widget can switch the
    // arrangement.
    val layout = WidgetLayout.choose(size.width, size.height)

    // Layouts without a tomorrow section pass null even when a tomorrow view exists.
    val second = if (layout.showTomorrow) tomorrowView else null
    // On pick-a-day layouts the outer horizontal padding drops from 12dp to 8dp. The spacers
    // beside the rail and the padding around the meetings add or remove the same 4dp, so only the
    // month column gains width.
    val railBleedOut = if (layout.pickDay) 4.dp else 0.dp
    val shownPicked = if (layout.pickDay) pickedView else null
    // The pick-a-day header fill tracks whether the list is showing a picked day.
    val pick = if (layout.pickDay) MeetingsPick(hasPicked = shownPicked != null) else null
    // The rail follows the picked day only on pick-a-day layouts.
    val railDriver = if (layout.pickDay) pickedDate else null

    Box(
        modifier = GlanceModifier.fillMaxSize()
            .background(ColorProvider(colors.bg))
            .cornerRadius(28.dp)
            .padding(horizontal = 12.dp - railBleedOut, vertical = 12.dp),
    ) {
        Row(
            modifier = GlanceModifier.fillMaxSize(),
        ) {
            if (handedness == PrefsModel.Handedness.LEFT) {
                // Together with the 8dp outer padding, this keeps the rail 12dp from the edge, as
                // on other layouts.
                if (layout.pickDay) Spacer(GlanceModifier.width(railBleedOut))
                Rail(colors, layout.railGrouped, driver = railDriver, today = today)
                // On pick-a-day layouts this is 6dp, so the month column starts 4dp closer to the
                // rail.
                Spacer(GlanceModifier.width(10.dp - railBleedOut))
            }

            when (layout.arrangement) {
                // This arrangement passes neither pickedDate nor the header fill to its columns.
                Arrangement.COLUMNS -> {
                    MonthColumn(colors, today, dots,
                        GlanceModifier.width(118.dp).fillMaxHeight())
                    Spacer(GlanceModifier.width(10.dp))
                    // The weighted box takes whatever width is left after the rail, the fixed
                    // 118dp month column and the gaps.
                    Box(GlanceModifier.defaultWeight().fillMaxHeight()) {
                        MeetingsColumn(colors, day, second, state, layout.showCount)
                    }
                }
                Arrangement.STACK -> Column(
                    modifier = GlanceModifier.defaultWeight().fillMaxHeight(),
                ) {
                    MonthColumn(colors, today, dots,
                        GlanceModifier.fillMaxWidth(),
                        // Only pick-a-day layouts mark the picked date.
                        pickedDate = if (layout.pickDay) pickedDate else null)
                    Spacer(GlanceModifier.height(6.dp))
                    // Meetings bleed to the widget edge only when pick-a-day calendar taps
                    // exist. Otherwise the list stays inside the normal widget padding.
                    Box(
                        modifier = GlanceModifier.fillMaxWidth().defaultWeight()
                            .padding(horizontal = railBleedOut),
                    ) {
                        if (shownPicked != null) {
                            // A picked day replaces today's list and shows no tomorrow.
                            MeetingsColumn(colors, shownPicked, null, state, layout.showCount, pick)
                        } else {
                            MeetingsColumn(colors, day, second, state, layout.showCount, pick)
                        }
                    }
                }
                // There is no month column here, so dots and pickedDate go unused.
                Arrangement.NO_MONTH -> {
                    Box(GlanceModifier.defaultWeight().fillMaxHeight()) {
                        MeetingsColumn(colors, day, second, state, layout.showCount)
                    }
                }
            }

            if (handedness == PrefsModel.Handedness.RIGHT) {
                // Mirror of the LEFT layout: the rail sits on the right, offset by the bleed.
                Spacer(GlanceModifier.width(10.dp - railBleedOut))
                Rail(colors, layout.railGrouped, driver = railDriver, today = today)
                if (layout.pickDay) Spacer(GlanceModifier.width(railBleedOut))
            }
        }
    }
}
