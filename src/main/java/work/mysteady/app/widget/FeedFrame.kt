/*
 * Lays out a Glance app widget: FeedFrame builds the rounded outer surface and splits it into a
 * rail and a content column, and HeaderRow is one header it can be given. FeedFrame reads the
 * widget's current height to decide rail grouping. It derives one leading inset from the
 * handedness, applies it to the header and plate, and passes it to the list lambda so the rows can
 * match. The column stacks the header, an optional plate and the list, with the list taking the
 * leftover height and pinned to its bottom.
 */
package work.mysteady.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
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
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * The widget's one surface: an edge-to-edge rounded background carrying a
 * header, an optional plate and the list, with the rail on the side given by
 * the handedness. The rail's grouping comes from [WidgetLayout], the list's
 * leading inset from [TaskRowLayout].
 */
@Composable
internal fun FeedFrame(
    colors: TasksColors,
    handedness: PrefsModel.Handedness,
    plate: TasksPlate?,
    header: @Composable () -> Unit,
    list: @Composable (lead: Int) -> Unit,
) {
    // The height comes from LocalSize in dp, so rail grouping follows the widget's size at
    // composition.
    val railGrouped = WidgetLayout.railGrouped(LocalSize.current.height.value)
    val left = handedness == PrefsModel.Handedness.LEFT
    val lead = TaskRowLayout.lead(handedness)

    // Start padding is 12 dp only with a left rail; with a right rail the column runs to the start
    // edge, and the spacer before the rail separates them.
    Box(
        modifier =
            GlanceModifier.fillMaxSize()
                .background(ColorProvider(colors.base.bg))
                .cornerRadius(28.dp)
                .padding(
                    start = if (left) 12.dp else 0.dp,
                    top = 12.dp,
                    end = 12.dp,
                    bottom = 12.dp,
                ),
    ) {
        Row(modifier = GlanceModifier.fillMaxSize()) {
            if (left) {
                Rail(colors = colors.base, grouped = railGrouped)
            }

            // defaultWeight lets the column take whatever width the rail leaves.
            Column(modifier = GlanceModifier.defaultWeight().fillMaxHeight()) {
                Box(modifier = GlanceModifier.fillMaxWidth().padding(start = lead.dp)) {
                    header()
                }
                Spacer(modifier = GlanceModifier.height(6.dp))
                // With no plate, both the plate and its trailing spacer are skipped, so the list
                // box gains that height.
                if (plate != null) {
                    Box(modifier = GlanceModifier.fillMaxWidth().padding(start = lead.dp)) {
                        Plate(colors = colors, plate = plate)
                    }
                    Spacer(modifier = GlanceModifier.height(6.dp))
                }
                // The list hangs from the bottom of the remaining space.
                Box(
                    modifier = GlanceModifier.fillMaxWidth().defaultWeight(),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    // The list applies lead itself, which keeps its rows aligned with the header
                    // and plate.
                    list(lead)
                }
            }

            // RIGHT is checked explicitly, so a handedness that is neither LEFT nor RIGHT draws no
            // rail.
            if (handedness == PrefsModel.Handedness.RIGHT) {
                Spacer(modifier = GlanceModifier.width(TaskRowLayout.RAIL_GAP.dp))
                Rail(colors = colors.base, grouped = railGrouped)
            }
        }
    }

}

/**
 * Date followed by an optional count, bottom-aligned in a 20 dp tall row.
 * Text-only; tapping the header opens the "today" deep link.
 */
@Composable
internal fun HeaderRow(colors: WidgetColors, dateText: String, countText: String?) {
    val context = LocalContext.current
    // The whole 20 dp row is the tap target, and bottom alignment puts the 15 sp date and the 11.5
    // sp count on a shared bottom edge.
    Row(
        modifier =
            GlanceModifier.fillMaxWidth()
                .height(20.dp)
                .padding(start = 2.dp)
                .clickable(deepLink(context, "today")),
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(
            text = dateText,
            maxLines = 1,
            style =
                TextStyle(
                    color = ColorProvider(colors.text),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                ),
        )
        // A null count drops the spacer too, so the date stands alone.
        if (countText != null) {
            Spacer(modifier = GlanceModifier.width(6.dp))
            Text(
                text = countText,
                maxLines = 1,
                style = TextStyle(color = ColorProvider(colors.muted), fontSize = 11.5.sp),
            )
        }
    }
}
