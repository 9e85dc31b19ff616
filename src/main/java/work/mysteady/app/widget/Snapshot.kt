/*
 * Events, their fetch time, and a device-provider failure flag.
 */
package work.mysteady.app.widget

import java.time.Instant

data class Snapshot(val events: List<EventItem>, val fetchedAt: Instant, val deviceProviderFailed: Boolean = false)
