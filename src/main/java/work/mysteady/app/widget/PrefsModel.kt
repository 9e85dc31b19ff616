package work.mysteady.app.widget

import java.time.ZoneId

/**
 * The widget's settings. Parsed here, once, with null-safe reads so an unrecognized config falls back to defaults.
 */
data class PrefsModel(
    val apiBase: String,
    val theme: Theme,
    val handedness: Handedness,
    /** Device-calendar ids to read as busy overlay. */
    val deviceCalendarIds: Set<String>,
    /** Pinned zone to render days in, or null when the device's own zone should be used. */
    val zone: ZoneId? = null,
    val zoneMode: ZoneMode = ZoneMode.PINNED,
) {
    /**
     * The zone to display days in: the device's own zone under [ZoneMode.AUTO], the pinned zone when there is one,
     * else the device zone.
     */
    fun dayZone(device: ZoneId = ZoneId.systemDefault()): ZoneId =
        if (zoneMode == ZoneMode.AUTO) device else zone ?: device

    /**
     * The zone day boundaries are bucketed in: null (the device's own zone) while the mode is AUTO, else the
     * pinned [zone], which may itself be null.
     */
    val dayBoundaryZone: ZoneId? get() = if (zoneMode == ZoneMode.AUTO) null else zone

    enum class Theme { LIGHT, DARK, SYSTEM }

    enum class Handedness { LEFT, RIGHT }

    /** How the widget picks the day zone: follow the device, or stay on a pinned IANA zone (default). */
    enum class ZoneMode { AUTO, PINNED }

    companion object {
        /**
         * Every field is lenient. Only exact "light", "dark", "left" and "auto" select those
         * values; anything else, including null, gives SYSTEM, RIGHT or PINNED. Null apiBase
         * becomes "", and trailing slashes go, so "a/b//" becomes "a/b". Calendar ids are trimmed,
         * blanks dropped and duplicates merged. A blank or unknown timezone gives a null zone,
         * which dayZone answers with the device zone.
         */
        fun parse(
            apiBase: String?,
            theme: String?,
            handedness: String?,
            deviceCalendarIds: Collection<String>? = null,
            timezone: String? = null,
            timezoneMode: String? = null,
        ): PrefsModel = PrefsModel(
            apiBase = apiBase.orEmpty().trimEnd('/'),
            theme = when (theme) {
                "light" -> Theme.LIGHT
                "dark" -> Theme.DARK
                else -> Theme.SYSTEM
            },
            handedness = if (handedness == "left") Handedness.LEFT else Handedness.RIGHT,
            deviceCalendarIds = deviceCalendarIds.orEmpty()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .toSet(),
            zone = timezone?.trim()?.takeIf(String::isNotEmpty)
                ?.let { runCatching { ZoneId.of(it) }.getOrNull() },
            zoneMode = if (timezoneMode == "auto") ZoneMode.AUTO else ZoneMode.PINNED,
        )

        /** Fallback settings. */
        val DEFAULT = PrefsModel(
            apiBase = "",
            theme = Theme.SYSTEM,
            handedness = Handedness.RIGHT,
            deviceCalendarIds = emptySet(),
        )
    }
}
