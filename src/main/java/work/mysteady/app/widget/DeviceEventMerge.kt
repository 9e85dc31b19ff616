package work.mysteady.app.widget

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import work.mysteady.app.calendar.DeviceEventInstance

/**
 * Device calendar instances turned into [EventItem] rows, tagged with a
 * `device:` id prefix so they never collide with a server event id.
 */
object DeviceEventMerge {

    const val PREFIX = "device:"

    /**
     * beginMs is part of the id, so each occurrence of a repeating event gets its own id.
     */
    fun itemId(eventId: String, beginMs: Long): String = "$PREFIX$eventId:$beginMs"

    fun toItem(
        instance: DeviceEventInstance,
        zone: ZoneId,
        untitled: String,
    ): EventItem {
        // For example, a one-day event stored as two UTC midnights becomes local midnight to local
        // midnight in a UTC+9 zone, not 09:00 to 09:00.
        val (start, end) = if (instance.allDay) {
            // All-day bounds are UTC midnights: take their UTC calendar dates and
            // project begin and (exclusive) end to the start of day in [zone].
            val beginDate = Instant.ofEpochMilli(instance.beginMs).atZone(ZoneOffset.UTC).toLocalDate()
            val endDate = Instant.ofEpochMilli(instance.endMs).atZone(ZoneOffset.UTC).toLocalDate()
            beginDate.atStartOfDay(zone).toInstant() to endDate.atStartOfDay(zone).toInstant()
        } else {
            Instant.ofEpochMilli(instance.beginMs) to Instant.ofEpochMilli(instance.endMs)
        }
        return EventItem(
            id = itemId(instance.eventId, instance.beginMs),
            title = instance.title.ifBlank { untitled },
            location = instance.location?.takeIf { it.isNotBlank() },
            startsAt = start,
            endsAt = end,
            allDay = instance.allDay,
        )
    }

    /**
     * Merge [device] instances into [server], keeping only those on the
     * user's [enabledCalendarIds] (empty = none added). Re-sorted by
     * `startsAt` so the order stays chronological across sources.
     */
    fun merge(
        server: List<EventItem>,
        device: List<DeviceEventInstance>,
        enabledCalendarIds: Set<String>,
        zone: ZoneId,
        untitled: String,
    ): List<EventItem> {
        // Passing an empty set adds no device items, so the server list comes back unchanged.
        if (enabledCalendarIds.isEmpty()) return server
        val enabled = device
            .filter { it.calendarId in enabledCalendarIds }
            .map { toItem(it, zone, untitled) }
        if (enabled.isEmpty()) return server
        // sortedBy is stable, so events that start at the same instant keep server items ahead of
        // device items.
        return (server + enabled).sortedBy { it.startsAt }
    }

    /**
     * Replaces only the `device:` items of [previous] with a fresh [device]
     * slice, keeping every other event as it was.
     */
    fun replaceDevice(
        previous: List<EventItem>,
        device: List<DeviceEventInstance>,
        enabledCalendarIds: Set<String>,
        zone: ZoneId,
        untitled: String,
    ): List<EventItem> {
        // Old device items are dropped first so that a refresh does not add them a second time.
        // With an empty calendar set, no device items are left.
        val keepServer = previous.filter { !it.id.startsWith(PREFIX) }
        return merge(keepServer, device, enabledCalendarIds, zone, untitled)
    }
}
