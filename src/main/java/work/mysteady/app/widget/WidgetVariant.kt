package work.mysteady.app.widget

/**
 * Which visual variant an individual widget instance renders.
 */
enum class WidgetVariant(val key: String) {
    /** Forced light palette. */
    LIGHT("light"),

    /** Forced dark palette. */
    DARK("dark"),

    /** Palette matched to the wallpaper. */
    WALLPAPER("wallpaper");

    companion object {
        /**
         * Null or unrecognised keys fall back to LIGHT, so parsing never fails and never returns
         * null.
         */
        fun parse(key: String?): WidgetVariant = entries.firstOrNull { it.key == key } ?: LIGHT

        /**
         * Maps the enum theme preference to a widget variant: System resolves against the current
         * night mode, Light/Dark force that palette.
         */
        fun forExisting(theme: PrefsModel.Theme, systemDark: Boolean): WidgetVariant =
            when (theme) {
                PrefsModel.Theme.LIGHT -> LIGHT
                PrefsModel.Theme.DARK -> DARK
                // Only SYSTEM depends on systemDark, and the result is fixed when this is called.
                PrefsModel.Theme.SYSTEM -> if (systemDark) DARK else LIGHT
            }
    }
}
