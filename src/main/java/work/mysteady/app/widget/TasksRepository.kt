/*
 * Runs the widget's authenticated calls to the tasks API and maps each HTTP outcome to a small
 * reply type. Every public call reads the token from SessionStore and the base URL from
 * WidgetPrefs, then builds its request and hands the status code and body to a TaskSnapshotStore
 * parser. refresh fetches today's tasks and the overdue count, then writes a snapshot through
 * storeFresh only if the session token is unchanged. A 401 during refresh signs the widget out
 * through dropSession. transfer, undoTransfer and overdue go through call, where any exception
 * becomes null and then the reply's Unavailable case.
 */
package work.mysteady.app.widget

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import work.mysteady.app.widget.WidgetRepository.Result
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.TimeUnit

/**
 * Widget-side task I/O. Fetches `GET /v1/tasks` for `today` and PATCHes a toggle.
 */
class TasksRepository(private val context: Context) {

    /**
     * A single client serves every request; callTimeout caps the whole call, connect and read
     * included, at TaskToggle.CALL_TIMEOUT.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(TaskToggle.CALL_TIMEOUT.seconds, TimeUnit.SECONDS)
        .build()

    /**
     * The default day comes from the zone saved in WidgetPrefs and is computed on each call, so
     * the query uses the widget's day rather than the device's.
     */
    fun refresh(
        today: LocalDate = LocalDate.now(WidgetPrefs(context).load().dayZone()),
    ): Result {
        val token = SessionStore.readToken(context) ?: return Result.NoSession
        val apiBase = WidgetPrefs(context).load().apiBase
        // An empty base URL means no endpoint is set, so the call fails before any network work.
        if (apiBase.isEmpty()) return Result.Failed

        val request = Request.Builder()
            .url("$apiBase/v1/tasks?from=$today&to=$today")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .build()
        // A transport error or timeout thrown by execute gives Failed; a response exists only past
        // this point, so the use block below can close it.
        val response = try {
            client.newCall(request).execute()
        } catch (e: Exception) {
            return Result.Failed
        }
        return try {
            response.use {
                // use is inline, so these returns leave refresh directly and still close the body;
                // a 401 clears the token, snapshots and zone before reporting NoSession.
                if (it.code == 401) { dropSession(context); return Result.NoSession }
                if (!it.isSuccessful) return Result.Failed
                val body = it.body?.string() ?: return Result.Failed
                // A body without a "tasks" array gives Failed; malformed JSON throws and is turned
                // into Failed by the outer catch.
                val tasks = JSONObject(body).optJSONArray("tasks") ?: return Result.Failed
                val incoming = TaskSnapshotStore.parseTasks(tasks)
                // A failed overdue request passes a null count rather than a zero.
                val overdueCount = (overdue(token, apiBase, today) as? OverdueReply.Ok)?.ids?.size
                // The token captured at the start is compared with a fresh read inside the store
                // update.
                val applied = storeFresh(TaskSnapshotStore(context), token, { SessionStore.readToken(context) }) {
                    TasksModel.fresh(it, incoming, today, Instant.now(), overdueCount)
                }
                // applied is false when the update yields null, for example because the token
                // changed during the fetch; that case is reported as NoSession.
                if (applied) Result.Updated else Result.NoSession
            }
        } catch (e: Exception) {
            Result.Failed
        }
    }

    fun patch(id: String, status: TaskStatus, version: Int): PatchReply {
        val token = SessionStore.readToken(context) ?: return PatchReply.Unauthorized
        val apiBase = WidgetPrefs(context).load().apiBase
        if (apiBase.isEmpty()) return PatchReply.Unavailable

        // The version goes with the new status, so the server and parsePatch decide how a stale
        // toggle is answered.
        val payload = JSONObject().put("status", status.wire).put("version", version).toString()
        val request = Request.Builder()
            .url("$apiBase/v1/tasks/$id")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .patch(payload.toRequestBody(JSON))
            .build()
        val response = try {
            client.newCall(request).execute()
        } catch (e: Exception) {
            return PatchReply.Unavailable
        }
        return try {
            // parsePatch maps the status code and body; an exception while reading or parsing
            // gives Unavailable.
            response.use { TaskSnapshotStore.parsePatch(it.code, it.body?.string()) }
        } catch (e: Exception) {
            PatchReply.Unavailable
        }
    }

    /**
     * `GET /v1/tasks/overdue` for `today`. A transport failure is [OverdueReply.Unavailable].
     */
    fun overdue(
        today: LocalDate = LocalDate.now(WidgetPrefs(context).load().dayZone()),
    ): OverdueReply {
        val token = SessionStore.readToken(context) ?: return OverdueReply.Unauthorized
        val apiBase = WidgetPrefs(context).load().apiBase
        if (apiBase.isEmpty()) return OverdueReply.Unavailable
        // Shares the request with refresh, which calls the private overload with the token and
        // base URL it already loaded.
        return overdue(token, apiBase, today)
    }

    private fun overdue(token: String, apiBase: String, today: LocalDate): OverdueReply = call(
        Request.Builder()
            .url("$apiBase/v1/tasks/overdue?today=$today")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .build(),
        TaskSnapshotStore::parseOverdue,
    ) ?: OverdueReply.Unavailable

    /** `POST /v1/tasks/transfer` — repoint each id to `day`. Never throws. */
    fun transfer(ids: List<String>, day: LocalDate): TransferReply {
        val token = SessionStore.readToken(context) ?: return TransferReply.Unauthorized
        val apiBase = WidgetPrefs(context).load().apiBase
        if (apiBase.isEmpty()) return TransferReply.Unavailable
        // The body has the form {"ids":["a","b"],"day":"<ISO-8601 date>"}, with the day written by
        // LocalDate.toString.
        val payload = JSONObject().put("ids", JSONArray(ids)).put("day", day.toString()).toString()
        return call(
            Request.Builder()
                .url("$apiBase/v1/tasks/transfer")
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .post(payload.toRequestBody(JSON))
                .build(),
            TaskSnapshotStore::parseTransferReply,
        ) ?: TransferReply.Unavailable
    }

    /** `POST /v1/tasks/transfer/undo` — restore the pre-batch rows. Never throws. */
    fun undoTransfer(movesJson: String): UndoReply {
        val token = SessionStore.readToken(context) ?: return UndoReply.Unauthorized
        val apiBase = WidgetPrefs(context).load().apiBase
        if (apiBase.isEmpty()) return UndoReply.Unavailable
        // movesJson is spliced in verbatim, so it must already be JSON text; nothing here escapes
        // or checks it.
        val payload = """{"moves":$movesJson}"""
        return call(
            Request.Builder()
                .url("$apiBase/v1/tasks/transfer/undo")
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .post(payload.toRequestBody(JSON))
                .build(),
            TaskSnapshotStore::parseUndo,
        ) ?: UndoReply.Unavailable
    }

    /** Sends [request], returns [parse]'d reply or null on any transport/parse failure. */
    private fun <T> call(request: Request, parse: (Int, String?) -> T): T? {
        val response = try {
            client.newCall(request).execute()
        } catch (e: Exception) {
            return null
        }
        // use closes the response whether parse returns or throws.
        return try {
            response.use { parse(it.code, it.body?.string()) }
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        /**
         * The media type used for every JSON request body sent by this class.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * Applies [fresh] to the store only while the session still belongs to the caller.
         * [currentToken] is read inside the store's update so a sign-out or account switch
         * that lands mid-fetch aborts the write. Returns whether the snapshot was written.
         */
        internal fun storeFresh(
            store: TaskSnapshotStore,
            requestToken: String,
            currentToken: () -> String?,
            fresh: (TaskSnapshot?) -> TaskSnapshot?,
        ): Boolean = store.update { snapshot ->
            if (currentToken() == requestToken) fresh(snapshot) else null
        } != null

        /**
         * Signs the widget out by clearing the stored token, every widget snapshot and the saved
         * day zone; it sits in the companion so callers need no repository instance.
         */
        fun dropSession(context: Context) {
            SessionStore.writeToken(context, null)
            WidgetData.clearSnapshots(context)
            WidgetPrefs(context).clearZone()
        }
    }
}
