package work.mysteady.app.widget

import androidx.compose.ui.graphics.Color

/**
 * The resolved widget palette for one variant: the colors the widgets render
 * with, plus [fadeDrawable], the drawable resource id of the scroll-fade scrim.
 */
data class WidgetColors(
    val bg: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val sunday: Color,
    val railButton: Color,
    val onAccent: Color,
    val divider: Color,
    val fadeDrawable: Int,
)
