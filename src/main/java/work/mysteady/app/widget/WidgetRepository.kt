/*
 * Fetches the server's events for the widget's date window with the stored bearer token, merges in
 * device calendar instances and stores a snapshot. Any error other than 401, an unusable body or
 * an exception sends refresh to refreshDeviceOnly, which only patches device events into the
 * stored snapshot. Both writes go through storeFresh, which re-reads the token, so a session
 * change mid-fetch discards the write.
 */
package work.mysteady.app.widget

import android.content.Context
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import work.mysteady.app.R
import work.mysteady.app.calendar.DeviceCalendarReader
import work.mysteady.app.calendar.DeviceEventInstance

/**
 * Refreshes the widget snapshot from the server's calendar events merged with
 * the device calendar. When the fetch fails, only the device events of an
 * already stored snapshot are refreshed.
 */
class WidgetRepository(private val context: Context) {
    /**
     * Timeouts here surface as an IOException, which refresh catches.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS).build()

    sealed class Result {
        /** Snapshot replaced from a fresh fetch. */
        data object Updated : Result()
        /** No usable session: no token, a rejected token, or the token changed mid-fetch. */
        data object NoSession : Result()
        /** Fetch failed; at most the device events of the stored snapshot were refreshed. */
        data object Failed : Result()
    }

    /**
     * Uses OkHttp's blocking execute, so it holds the calling thread until a response or a
     * timeout; a missing token returns before any request is made.
     */
    fun refresh(): Result {
        val token = SessionStore.readToken(context) ?: return Result.NoSession
        val prefs = WidgetPrefs(context).load()
        val base = prefs.apiBase
        if (base.isEmpty()) return Result.Failed
        // The same zone is used for the window, the device query and the merge, so all three agree
        // on day boundaries.
        val today = LocalDate.now(prefs.dayZone())
        val (from, to) = WidgetLayout.fetchWindow(today)
        val request = Request.Builder()
            .url("$base/v1/calendar/events?from=$from&to=$to")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                when {
                    // The server rejected the token: drop the session.
                    response.code == 401 -> {
                        // Unlike other failures, a 401 skips the device-only fallback.
                        TasksRepository.dropSession(context)
                        Result.NoSession
                    }
                    !response.isSuccessful -> refreshDeviceOnly(token, prefs, from, to)
                    else -> {
                        // These returns leave refresh itself from inside the inline use block, and
                        // use still closes the response.
                        val body = response.body?.string()
                            ?: return refreshDeviceOnly(token, prefs, from, to)
                        // A malformed body makes JSONObject throw, which ends in the generic catch
                        // and the same fallback.
                        val arr = JSONObject(body).optJSONArray("events")
                            ?: return refreshDeviceOnly(token, prefs, from, to)
                        val device = deviceEvents(from, to, prefs.dayZone())
                        val server = SnapshotStore.parseEvents(arr)
                        val merged = DeviceEventMerge.merge(
                            server,
                            device.events,
                            prefs.deviceCalendarIds,
                            prefs.dayZone(),
                            untitled(),
                        )
                        val fresh = Snapshot(
                            merged,
                            Instant.now(),
                            device.providerFailed,
                        )
                        // If the token read now differs from the one that was sent, nothing is
                        // stored and the call reports NoSession instead of Updated.
                        if (storeFresh(
                                SnapshotStore(context), token,
                                { SessionStore.readToken(context) },
                            ) { fresh }
                        ) {
                            Result.Updated
                        } else {
                            Result.NoSession
                        }
                    }
                }
            }
        } catch (e: IOException) {
            refreshDeviceOnly(token, prefs, from, to)
        } catch (e: Exception) {
            refreshDeviceOnly(token, prefs, from, to)
        }
    }

    private fun refreshDeviceOnly(
        token: String,
        prefs: PrefsModel,
        from: LocalDate,
        to: LocalDate,
    ): Result {
        // With no selected device calendars or no stored snapshot there is nothing to patch, so
        // the result is Failed.
        if (prefs.deviceCalendarIds.isEmpty()) return Result.Failed
        val store = SnapshotStore(context)
        if (store.read() == null) return Result.Failed
        val device = deviceEvents(from, to, prefs.dayZone())
        storeFresh(store, token, { SessionStore.readToken(context) }) { snapshot ->
            snapshot?.let {
                // Keeps the stored fetchedAt, so the snapshot's age still reflects the last
                // successful server fetch.
                Snapshot(
                    DeviceEventMerge.replaceDevice(
                        it.events, device.events, prefs.deviceCalendarIds,
                        prefs.dayZone(), untitled(),
                    ),
                    it.fetchedAt,
                    device.providerFailed,
                )
            }
        }
        // Failed is returned even when the device events were stored, since the server data was
        // not refreshed.
        return Result.Failed
    }

    private fun untitled(): String = context.getString(R.string.widget_event_untitled)

    private fun deviceEvents(from: LocalDate, to: LocalDate, zone: ZoneId): DeviceRead {
        val reader = DeviceCalendarReader(context)
        // Without calendar permission the list is empty but providerFailed stays false; only an
        // exception from the reader sets it.
        if (!reader.granted()) return DeviceRead(emptyList(), false)
        return try {
            // Ending at midnight after to includes the whole last day in the query.
            val events = reader.instances(
                from.atStartOfDay(zone).toInstant().toEpochMilli(),
                to.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(),
            )
            DeviceRead(events, false)
        } catch (e: Exception) {
            DeviceRead(emptyList(), true)
        }
    }

    private data class DeviceRead(
        val events: List<DeviceEventInstance>,
        val providerFailed: Boolean,
    )

    /**
     * The token is compared inside the update lambda, so it is checked at write time rather than
     * before; the fresh lambda receives the stored snapshot, which may be null.
     */
    companion object {
        /**
         * [SnapshotStore.update] guarded by a re-read of the token: a fetch
         * that began for another token never stores its snapshot. Returns
         * whether it stored.
         */
        internal fun storeFresh(
            store: SnapshotStore,
            requestToken: String,
            currentToken: () -> String?,
            fresh: (Snapshot?) -> Snapshot?,
        ): Boolean = store.update { current ->
            if (currentToken() == requestToken) fresh(current) else null
        } != null
    }
}
