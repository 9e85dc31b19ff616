/*
 * Fetches one day's errands and notes, plus optional labels, from the configured API using the
 * stored bearer token. It then parses them through FeedSnapshotStore and saves them as a snapshot.
 * refresh runs the whole flow and maps each outcome onto WidgetRepository.Result, while get
 * performs a single request and sorts the response into a Reply.
 */
package work.mysteady.app.widget

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Stahuje práce, zápisy a štítky pro daný den a ukládá je jako snímek.
 */
class FeedRepository(private val context: Context) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .build()

    /**
     * The default day is the current date in the zone stored in the widget prefs.
     */
    fun refresh(
        today: LocalDate = LocalDate.now(WidgetPrefs(context).load().dayZone())
    ): WidgetRepository.Result {
        val token = SessionStore.readToken(context) ?: return WidgetRepository.Result.NoSession
        val base = WidgetPrefs(context).load().apiBase
        if (base.isEmpty()) return WidgetRepository.Result.Failed

        return try {
            // Both requests always run, one after the other. A network error or a body that is not
            // a JSON object throws, and the catch below turns that into Failed.
            val errands = get(token, "$base/v1/errands?day=$today")
            val notes = get(token, "$base/v1/notes?day=$today")

            // Odmítnutý token ukončí relaci.
            if (errands is Reply.Unauthorized || notes is Reply.Unauthorized) {
                TasksRepository.dropSession(context)
                return WidgetRepository.Result.NoSession
            }

            // Bez prací a zápisů se snímek neukládá.
            if (errands !is Reply.Body || notes !is Reply.Body) return WidgetRepository.Result.Failed

            // A reply without the expected array counts as a failure, so nothing is written.
            val errandList = errands.json.optJSONArray("errands") ?: return WidgetRepository.Result.Failed
            val noteList = notes.json.optJSONArray("notes") ?: return WidgetRepository.Result.Failed

            // Štítky jsou nepovinné; když se nepodaří je načíst, použije se prázdná mapa.
            val labels = (runCatching { get(token, "$base/v1/labels") }.getOrNull() as? Reply.Body)
                ?.json?.optJSONArray("labels")
                ?.let { FeedSnapshotStore.parseLabels(it) }
                ?: emptyMap()

            // The snapshot is stamped with the current instant and holds the parsed errands and
            // the notes with their labels resolved.
            val snapshot = FeedSnapshot(
                today,
                Instant.now(),
                FeedSnapshotStore.parseErrands(errandList),
                FeedSnapshotStore.parseNotes(noteList, labels)
            )

            // Pokud se token mezitím změnil, snímek se nezapíše.
            if (SessionStore.readToken(context) != token) return WidgetRepository.Result.NoSession

            FeedSnapshotStore(context).write(snapshot)
            WidgetRepository.Result.Updated
        } catch (_: Exception) {
            WidgetRepository.Result.Failed
        }
    }

    private sealed class Reply {
        data class Body(val json: JSONObject) : Reply()
        data object Unauthorized : Reply()
        data object Failed : Reply()
    }

    /**
     * A 401 becomes Unauthorized so refresh can drop the session. Any other non-2xx code, or a
     * missing body, becomes Failed.
     */
    private fun get(token: String, url: String): Reply {
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .build()

        // use closes the response after its body has been read.
        return client.newCall(request).execute().use { r ->
            when {
                r.code == 401 -> Reply.Unauthorized
                !r.isSuccessful -> Reply.Failed
                else -> {
                    val body = r.body?.string() ?: return Reply.Failed
                    Reply.Body(JSONObject(body))
                }
            }
        }
    }
}
