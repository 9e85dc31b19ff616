/*
 * Defines three fixed palettes, each with eight colors and a fade drawable, and maps each
 * WidgetVariant to one; systemDark tests the night bits of the current configuration's uiMode.
 */
package work.mysteady.app.widget

import android.content.Context
import android.content.res.Configuration
import androidx.compose.ui.graphics.Color
import work.mysteady.app.R

/** Palettes for the widget, one per [WidgetVariant]. */
object WidgetTheme {
    /**
     * Colors are ARGB: the eighth entry of each palette is translucent, here with alpha 0x29 out
     * of 0xFF.
     */
    val light = WidgetColors(
        Color(0xFFF5EAD8),
        Color(0xFF201E1D),
        Color(0xFF82796A),
        Color(0xFFC67139),
        Color(0xFFC67139),
        Color(0xFFEBDDC5),
        Color(0xFFF5EAD8),
        Color(0x29201E1D),
        R.drawable.widget_fade_light,
    )

    val dark = WidgetColors(
        Color(0xFF241D18),
        Color(0xFFF4EAD9),
        Color(0xFFA89C8A),
        Color(0xFFD9834A),
        Color(0xFFF0A06B),
        Color(0xFF352B23),
        Color(0xFF241D18),
        Color(0x33F4EAD9),
        R.drawable.widget_fade_dark,
    )

    /**
     * Unlike in the other palettes, the third color here is translucent too, with alpha 0xB3.
     */
    val wallpaper = WidgetColors(
        Color(0xFF211824),
        Color(0xFFF3EAF4),
        Color(0xB3F3EAF4),
        Color(0xFFE9A5CF),
        Color(0xFFF28F95),
        Color(0xFF302436),
        Color(0xFF211824),
        Color(0x33F3EAF4),
        R.drawable.widget_fade_wallpaper,
    )

    /** Returns the palette for [variant]. */
    fun forVariant(variant: WidgetVariant): WidgetColors = when (variant) {
        // With no else branch, adding a WidgetVariant breaks compilation until it gets a palette.
        WidgetVariant.LIGHT -> light
        WidgetVariant.DARK -> dark
        WidgetVariant.WALLPAPER -> wallpaper
    }

    /** Whether the device is currently in its night configuration. */
    fun systemDark(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
}
