/*
 * Renders a home-screen widget as a two-by-two grid of create buttons, each opening a deep link
 * for a new task, note, errand or event. Colours are resolved per placed instance in load, from
 * that instance's stored variant or else from the app theme preference and the system dark
 * setting. A shared generation counter ties redraws to colour reloading: redraw bumps it, then
 * asks Glance to update, and provideGlance keys its remembered colours on it. Cell padding and
 * button size come from QuickLayout.spec, fed with the widget's current size.
 */
package work.mysteady.app.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.updateAll
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.unit.ColorProvider
import work.mysteady.app.R

/** The quick-create widget. */
class QuickWidget : GlanceAppWidget() {

    /**
     * Exact mode composes for the widget's actual size, so LocalSize in QuickContent carries real
     * dimensions into QuickLayout.spec.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The platform int id keys the per-instance variant lookup in load.
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        provideLocalized(context, GENERATION) {
            // Keyed on the generation so a redraw re-reads the colours instead of
            // reusing the remembered ones.
            val current = GENERATION.current()
            val colors = remember(current) { load(context, appWidgetId) }
            QuickContent(colors)
        }
    }

    override suspend fun providePreview(context: Context, widgetCategory: Int) {
        // A preview has no placed instance to look up, so it always shows the light variant and
        // passes no generation.
        provideLocalized(context, null) { QuickContent(WidgetTheme.forVariant(WidgetVariant.LIGHT)) }
    }

    private fun load(context: Context, appWidgetId: Int): WidgetColors {
        val prefs = WidgetPrefs(context).load()
        // A variant stored for this instance wins; only when none is stored does it fall back to
        // the app-wide theme preference combined with the current system dark state.
        val variant = WidgetVariants(context).get(appWidgetId)
            ?: WidgetVariant.forExisting(prefs.theme, WidgetTheme.systemDark(context))
        return WidgetTheme.forVariant(variant)
    }

    companion object {
        private val GENERATION = WidgetGeneration()

        /** Re-compose every placed instance. */
        suspend fun redraw(context: Context) {
            // The bump must come before the update, or recomposition would see the old generation
            // key and reuse the remembered colours.
            GENERATION.bump()
            QuickWidget().updateAll(context)
        }

        /** Targeted redraw of one instance. */
        suspend fun redraw(context: Context, id: GlanceId) {
            GENERATION.bump()
            QuickWidget().update(context, id)
        }
    }
}

@Composable
private fun QuickContent(colors: WidgetColors) {
    val context = LocalContext.current
    val size = LocalSize.current
    // Width and height are read as plain dp floats, so padding and button size follow each resize.
    val spec = QuickLayout.spec(size.width.value, size.height.value)

    Column(
        GlanceModifier.fillMaxSize()
            .background(ColorProvider(colors.bg))
            .cornerRadius(QuickLayout.RADIUS.dp)
            .padding(spec.padding.dp),
    ) {
        // Two rows of two cells.
        Row(GlanceModifier.fillMaxWidth().defaultWeight()) {
            // Each cell pairs an icon, a create deep link and a localized label that also serves
            // as its content description.
            QuickCell(colors, R.drawable.ic_entity_task, deepLink(context, "task/new"), spec.button, context.getString(R.string.widget_quick_task))
            QuickCell(colors, R.drawable.ic_entity_note, deepLink(context, "note/new"), spec.button, context.getString(R.string.widget_quick_note))
        }
        // Both rows take defaultWeight, so they split the height equally, and each cell's weight
        // splits its row's width equally.
        Row(GlanceModifier.fillMaxWidth().defaultWeight()) {
            QuickCell(colors, R.drawable.ic_entity_errand, deepLink(context, "errand/new"), spec.button, context.getString(R.string.widget_quick_errand))
            QuickCell(colors, R.drawable.ic_entity_event, deepLink(context, "event/new"), spec.button, context.getString(R.string.widget_quick_event))
        }
    }
}

@Composable
private fun RowScope.QuickCell(colors: WidgetColors, icon: Int, action: Action, button: Int, description: String) {
    // Name the create action for accessibility services.
    Box(
        GlanceModifier.defaultWeight()
            .fillMaxHeight()
            .semantics { contentDescription = description }
            .clickable(action),
        contentAlignment = Alignment.Center,
    ) {
        // The button size from the spec is converted to dp here, so every face shares one size.
        CreateButtonFace(colors, icon, button.dp)
    }
}
