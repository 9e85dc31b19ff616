package work.mysteady.app.widget

import java.util.Locale

/**
 * The in-app language, resolved from the saved choice and the device's locales.
 */
object AppLocale {
    val SUPPORTED = listOf("", "", "", "", "", "", "", "")

    /**
     * What the UI should be in. [saved] is the persisted choice. [usedBefore] is
     * whether a language has ever been saved.
     */
    fun resolve(saved: String?, usedBefore: Boolean, device: List<Locale>): Locale {
        val chosen = SUPPORTED.firstOrNull { it.equals(saved, ignoreCase = true) }
        if (chosen != null) return Locale.forLanguageTag(chosen)
        // A choice was saved but is not one we ship: don't fall back to the device's locales.
        if (usedBefore) return Locale.forLanguageTag("")

        // Nothing chosen: the first device locale we ship, matched exactly or by
        // its language part, before falling back to English.
        val stack = device.map { it.toLanguageTag().lowercase(Locale.ROOT) }
        for (tag in stack) {
            val family = tag.substringBefore('-')
            val supported = SUPPORTED.firstOrNull { it.lowercase(Locale.ROOT) == tag }
                ?: SUPPORTED.firstOrNull { it.lowercase(Locale.ROOT).substringBefore('-') == family }
            if (supported != null) return Locale.forLanguageTag(supported)
        }
        return Locale.ENGLISH
    }

    /** Whether [incoming] differs from [previous], ignoring case. */
    fun changed(previous: String?, incoming: String): Boolean = !incoming.equals(previous, ignoreCase = true)
}
