package work.mysteady.app.update

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.content.pm.PackageInfoCompat

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import work.mysteady.app.R
import work.mysteady.app.widget.WidgetPrefs
import work.mysteady.app.widget.localized

/**
 * In-app self-update: downloads an APK from the app's own API origin,
 * verifies its SHA-256 and installs it via PackageInstaller. Also reports
 * which store installed this build and can open that store's page.
 *
 * Security model: the download must be same-origin with the web API and the
 * artifact's identity is pinned by its SHA-256; the package install itself
 * still verifies the APK's signing against the installed app.
 */
@CapacitorPlugin(name = "SteadyUpdate")
class SteadyUpdatePlugin : Plugin() {

    /**
     * One thread runs every download and install in submission order, so two downloads never write
     * the same cache file at once; lastFile is assigned on this thread.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Built on first use, so getInfo and openStore never create a client.
     */
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }
    private var installReceiver: BroadcastReceiver? = null
    /**
     * Memory-only; install falls back to the version+hash file name when this is null after a
     * process restart.
     */
    private var lastFile: File? = null

    @PluginMethod
    fun getInfo(call: PluginCall) {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        call.resolve(
            JSObject()
                .put("versionCode", PackageInfoCompat.getLongVersionCode(pi).toInt())
                .put("versionName", pi.versionName ?: "")
                .put("canInstall", canInstall())
                .put("packageName", context.packageName)
                .put("selfUpdate", true)
                // Which store (if any) installed this build; an unrecognised
                // installer is reported as `unknown`.
                .put("installSource", UpdateRules.installSource(installer())),
        )
    }

    /**
     * Open the store page of the store that installed this build, preferring
     * the store app itself. Rejects when the build came from no recognised
     * store.
     */
    @PluginMethod
    fun openStore(call: PluginCall) {
        val source = UpdateRules.installSource(installer())
        val (url, pkg) = UpdateRules.storeLink(source, context.packageName)
            ?: return call.reject(text(R.string.update_no_store))
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // The copy carries the store package, so the fallback below still launches the
            // original intent with no package set.
            context.startActivity(Intent(intent).setPackage(pkg))
        } catch (_: ActivityNotFoundException) {
            // The store app isn't installed — open the link with whatever
            // handles it instead.
            context.startActivity(intent)
        }
        call.resolve()
    }

    /** The package that installed this app, or null when it is unknown. */
    private fun installer(): String? = try {
        // getInstallSourceInfo exists from API 30; older releases only have the deprecated call.
        if (Build.VERSION.SDK_INT >= 30) {
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getInstallerPackageName(context.packageName)
        }
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    @PluginMethod
    fun download(call: PluginCall) {
        val url = call.getString("url") ?: return call.reject(text(R.string.update_no_url))
        val sha = call.getString("sha256") ?: return call.reject(text(R.string.update_no_hash))
        val code = call.getInt("versionCode") ?: return call.reject(text(R.string.update_no_version))
        // Read as an Int, so the expected size cannot exceed Int.MAX_VALUE bytes (about 2 GiB).
        val size = call.getInt("sizeBytes")?.toLong() ?: return call.reject(text(R.string.update_no_size))

        // The API origin lives on the widget prefs, so the same-origin rule
        // tracks the URL the app actually talks to.
        val origin = WidgetPrefs(context).load().apiBase
        // Checked before any network work; a blank configured origin rejects every URL.
        if (!UpdateRules.sameOrigin(url, origin)) {
            return call.reject(text(R.string.update_foreign_host))
        }

        io.execute {
            try {
                // Assigned only after fetch has verified the hash, so a failed download leaves the
                // previous value in place.
                lastFile = fetch(url, sha, code, size)
                call.resolve()
            } catch (e: Exception) {
                call.reject(e.message ?: text(R.string.update_download_failed))
            }
        }
    }

    @PluginMethod
    fun install(call: PluginCall) {
        // Normally the file `download` just fetched. If the process was
        // killed since (lastFile is memory-only), fall back to the cached
        // file named by version+hash.
        val file = lastFile ?: run {
            val code = call.getInt("versionCode")
            val sha = call.getString("sha256")
            if (code != null && sha != null) {
                File(File(context.cacheDir, "update"), UpdateRules.fileName(code, sha))
            } else {
                null
            }
        }
        if (file == null || !file.exists()) return call.reject(text(R.string.update_file_missing))
        // Without the "install unknown apps" grant the session cannot proceed; openInstallSettings
        // leads the user to that toggle.
        if (!canInstall()) return call.reject(text(R.string.update_install_blocked))
        io.execute {
            try {
                commitSession(file)
                // Resolving means the session was committed, not that the app was installed; the
                // outcome arrives later as an installResult event.
                call.resolve()
            } catch (e: Exception) {
                call.reject(e.message ?: text(R.string.update_install_failed))
            }
        }
    }

    @PluginMethod
    fun openInstallSettings(call: PluginCall) {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            .setData(Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        call.resolve()
    }

    @PluginMethod
    fun restart(call: PluginCall) {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (launch == null) {
            call.reject(text(R.string.update_no_restart))
            return
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(launch)
        // Resolve before exiting so the response is sent; the launch intent then starts the app in
        // a fresh task.
        call.resolve()
        Runtime.getRuntime().exit(0)
    }

    // --- helpers ---------------------------------------------------------

    /** Resolves a string in the app's runtime locale and formats it with [args]. */
    private fun text(@StringRes id: Int, vararg args: Any): String =
        localized(context).getString(id, *args)

    private fun canInstall(): Boolean =
        context.packageManager.canRequestPackageInstalls()

    private fun fetch(url: String, sha: String, code: Int, size: Long): File {
        val dir = File(context.cacheDir, "update").apply { mkdirs() }
        val file = File(dir, UpdateRules.fileName(code, sha))

        // A complete, hash-matching file from an earlier attempt is done.
        if (file.length() >= size && UpdateRules.sha256(file) == sha) return file
        // Full-size but wrong hash → start clean.
        if (file.length() >= size) file.delete()

        // For example, 3,145,728 bytes cached of 10,485,760 gives a resume offset of 3,145,728 and
        // the header "bytes=3145728-".
        val from = UpdateRules.resumeFrom(file.length(), size)
        val req = Request.Builder()
            .url(url)
            .apply { UpdateRules.rangeHeader(from)?.let { header("Range", it) } }
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw IllegalStateException(text(R.string.update_server_status, resp.code.toString()))
            }
            // Only append when the server honoured the range; otherwise it sent
            // the whole file and the partial bytes must be discarded.
            val append = from != null && resp.code == 206
            if (!append) file.delete()
            val body = resp.body ?: throw IllegalStateException(text(R.string.update_empty_response))

            // Stream to disk in 64 KiB chunks, emitting throttled progress.
            var written = if (append) file.length() else 0L
            var lastProgressAt = 0L
            RandomAccessFile(file, "rw").use { raf ->
                raf.seek(written)
                val buf = ByteArray(64 * 1024)
                body.byteStream().use { input ->
                    var n: Int
                    while (input.read(buf).also { n = it } > 0) {
                        raf.write(buf, 0, n)
                        written += n
                        val now = System.currentTimeMillis()
                        if (UpdateRules.shouldReport(lastProgressAt, now, written, size)) {
                            notifyListeners(
                                "progress",
                                JSObject().put("doneBytes", written).put("totalBytes", size),
                            )
                            lastProgressAt = now
                        }
                    }
                }
            }
        }

        // The hash covers the whole file, including bytes kept from an earlier partial attempt.
        if (UpdateRules.sha256(file) != sha) {
            file.delete()
            throw IllegalStateException(text(R.string.update_corrupted))
        }
        return file
    }

    /** Copy the APK into a PackageInstaller session and commit it. */
    private fun commitSession(file: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply { setAppPackageName(context.packageName) }
        // The session id is also the PendingIntent request code, so each commit gets its own
        // result intent.
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("steady", 0, file.length()).use { out ->
                FileInputStream(file).use { it.copyTo(out) }
                // Flush the written bytes to storage before commit hands the session to the
                // installer.
                session.fsync(out)
            }
            session.commit(resultIntent(sessionId).intentSender)
        }
    }

    private fun resultIntent(sessionId: Int): PendingIntent {
        ensureReceiver()
        val intent = Intent(ACTION_INSTALL_RESULT).setPackage(context.packageName)
        // MUTABLE: the platform fills in the status extras when it fires the
        // commit's intent sender.
        return PendingIntent.getBroadcast(
            context,
            sessionId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
    }

    private fun ensureReceiver() {
        if (installReceiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // With no status extra this falls into the user-action branch, and a missing
                // confirmation intent is ignored there.
                val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_PENDING_USER_ACTION)
                when (status) {
                    PackageInstaller.STATUS_SUCCESS -> report("installed", null)
                    // The system asks the user to confirm the install: launch
                    // the confirmation activity it supplied.
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        val confirm = IntentCompat.getParcelableExtra(
                            intent, Intent.EXTRA_INTENT, Intent::class.java,
                        )
                        confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        if (confirm != null) ctx.startActivity(confirm)
                    }
                    // The abort status is reported as a user cancellation rather than a failure.
                    PackageInstaller.STATUS_FAILURE_ABORTED -> report("cancelled", null)
                    else -> report("failed", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
                }
            }
        }
        // Not exported; the result broadcast is addressed to this package by setPackage.
        ContextCompat.registerReceiver(
            context, r, IntentFilter(ACTION_INSTALL_RESULT),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Registered once per plugin instance; later commits reuse the same receiver.
        installReceiver = r
    }

    private fun report(status: String, message: String?) {
        val data = JSObject().put("status", status)
        if (message != null) data.put("message", message)
        notifyListeners("installResult", data)
    }

    override fun handleOnDestroy() {
        installReceiver?.let { context.unregisterReceiver(it) }
        installReceiver = null
        // shutdownNow interrupts a running download or install task and drops queued ones.
        io.shutdownNow()
    }

    private companion object {
        const val ACTION_INSTALL_RESULT = "work.mysteady.app.INSTALL_RESULT"
    }
}
