package work.mysteady.app.update

import java.io.File
import java.io.FileInputStream
import java.net.URI
import java.net.URISyntaxException
import java.security.MessageDigest

/**
 * Pure rules of the self-update pipeline, kept free of Android APIs.
 */
object UpdateRules {
    /** Stable on-disk cache name → completed files are reused across checks. */
    fun fileName(versionCode: Int, sha256: String): String = "steady-$versionCode-${sha256.take(12)}.apk"

    /**
     * True when [url] points at the server the app is talking to ([apiBase]):
     * same scheme, host, and port. An absent port normalises to the scheme
     * default — java.net.URI treats `http://h` and `http://h:80` as unequal,
     * but they are the same endpoint.
     */
    fun sameOrigin(url: String, apiBase: String): Boolean {
        // A blank API base means no server to match, so every URL is treated as foreign.
        if (apiBase.isBlank()) return false
        return try {
            val a = URI(url)
            val b = URI(apiBase)
            // A relative URL has no scheme or host and is rejected.
            a.scheme != null && a.host != null &&
                a.scheme.equals(b.scheme, ignoreCase = true) &&
                a.host.equals(b.host, ignoreCase = true) &&
                a.defaultedPort() == b.defaultedPort()
        } catch (_: URISyntaxException) {
            false
        }
    }

    private fun URI.defaultedPort(): Int = when {
        port != -1 -> port
        scheme.equals("http", ignoreCase = true) -> 80
        else -> 443
    }

    /**
     * Offset to resume a partial download from: [existing] bytes cached,
     * [sizeBytes] total. Null = start fresh (nothing cached, or nothing left
     * to fetch) — the caller then sends no Range header.
     */
    fun resumeFrom(existing: Long, sizeBytes: Long): Long? = when {
        // For example, 0 cached of 10,000 gives null, 4,000 gives 4,000, and 10,000 gives null.
        existing <= 0 -> null
        existing >= sizeBytes -> null
        else -> existing
    }

    /** `Range` header value for a resume from [from]; null = no header (fresh). */
    fun rangeHeader(from: Long?): String? = from?.let { "bytes=$it-" }

    /** Streams [file] through SHA-256 and returns the lowercase hex digest. */
    fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buf = ByteArray(64 * 1024)
            var n: Int
            // read returns -1 at end of stream, which ends the loop.
            while (input.read(buf).also { n = it } > 0) md.update(buf, 0, n)
        }
        // Yields 64 lowercase hex characters, and callers compare them by exact string equality,
        // so the expected hash must also be lowercase.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Whether a progress event should be emitted now: at most every
     * [PROGRESS_INTERVAL_MS], and always for the final byte, so the WebView
     * bridge isn't flooded with events. The caller keeps the time of the
     * last emit.
     */
    fun shouldReport(lastAtMs: Long, nowMs: Long, done: Long, total: Long): Boolean =
        done >= total || nowMs - lastAtMs >= PROGRESS_INTERVAL_MS

    const val PROGRESS_INTERVAL_MS = 250L

    /** Installer package of the Google Play Store. */
    const val PLAY_INSTALLER = "com.android.vending"

    /** Installer package of RuStore. */
    const val RUSTORE_INSTALLER = "ru.vk.store"

    /**
     * The channel a build was distributed through, read from its installer
     * package. Anything unrecognised is `unknown`.
     */
    fun installSource(installer: String?): String = when (installer) {
        // A null or unrecognised installer, such as a sideload, falls through to unknown.
        PLAY_INSTALLER -> "google_play"
        RUSTORE_INSTALLER -> "rustore"
        else -> "unknown"
    }

    /**
     * The URL + store package to hand the user to for [source], or null when
     * the build has no recognised store to send them to.
     */
    fun storeLink(source: String, packageName: String): Pair<String, String>? = when (source) {
        "google_play" -> "https://play.google.com/store/apps/details?id=$packageName" to PLAY_INSTALLER
        "rustore" -> "https://apps.rustore.ru/app/$packageName" to RUSTORE_INSTALLER
        else -> null
    }
}
