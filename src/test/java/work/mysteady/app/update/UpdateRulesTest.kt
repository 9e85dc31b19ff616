/*
 * Exercises the pure update rules in UpdateRules by calling them directly: matching a download
 * URL's origin against the API base, resuming a partial download with an HTTP Range header,
 * throttling progress reports, mapping the installer to a store link, naming the cached file and
 * hashing it. Only the hash test touches disk, and it uses a temporary file.
 */
package work.mysteady.app.update

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateRulesTest {
    @Test
    fun sameOriginComparesSchemeHostAndDefaultedPort() {
        // Host case is ignored, and an explicit default port (443 for https, 80 for http) equals
        // no port. A different scheme, a non-default port, a relative path, a blank base or an
        // unparsable URL never match.
        assertTrue(UpdateRules.sameOrigin("https://API.example.com:443/files/a.apk", "https://api.example.com"))
        assertTrue(UpdateRules.sameOrigin("http://127.0.0.1:80/a", "http://127.0.0.1"))
        assertFalse(UpdateRules.sameOrigin("http://api.example.com/a", "https://api.example.com"))
        assertFalse(UpdateRules.sameOrigin("https://api.example.com:8443/a", "https://api.example.com"))
        assertFalse(UpdateRules.sameOrigin("/files/a.apk", "https://api.example.com"))
        assertFalse(UpdateRules.sameOrigin("https://api.example.com/a", " "))
        assertFalse(UpdateRules.sameOrigin("https://exa mple.com/a", "https://example.com"))
    }

    @Test
    fun aPartialFileResumesFromItsLengthWithARangeHeader() {
        // Resuming needs a partial file: zero bytes means a fresh start, and a file already at the
        // full length needs no request.
        assertNull(UpdateRules.resumeFrom(0, 10_000))
        assertEquals(4_000L, UpdateRules.resumeFrom(4_000, 10_000))
        assertNull(UpdateRules.resumeFrom(10_000, 10_000))
        assertEquals("bytes=4000-", UpdateRules.rangeHeader(4_000))
        assertNull(UpdateRules.rangeHeader(null))
    }

    @Test
    fun progressIsThrottledButTheLastByteIsAlwaysReported() {
        // 100 ms after the last report is too soon and 250 ms is enough, but done equal to total
        // reports even 1 ms later.
        assertFalse(UpdateRules.shouldReport(lastAtMs = 1_000, nowMs = 1_100, done = 10, total = 100))
        assertTrue(UpdateRules.shouldReport(lastAtMs = 1_000, nowMs = 1_250, done = 10, total = 100))
        assertTrue(UpdateRules.shouldReport(lastAtMs = 1_000, nowMs = 1_001, done = 100, total = 100))
    }

    @Test
    fun theStoreFollowsTheInstallerAndTheCacheNameTheVersionAndHash() {
        assertEquals("google_play", UpdateRules.installSource("com.android.vending"))
        assertEquals("unknown", UpdateRules.installSource("com.example.sideload"))
        assertEquals("https://apps.rustore.ru/app/work.mysteady.app" to "ru.vk.store", UpdateRules.storeLink("rustore", "work.mysteady.app"))
        assertNull(UpdateRules.storeLink("unknown", "work.mysteady.app"))
        // The name keeps the version and only the first twelve characters of the hash.
        assertEquals("steady-8808-3c65ea93424a.apk", UpdateRules.fileName(8808, "3c65ea93424a9c362fec"))
    }

    @Test
    fun sha256IsLowercaseHexOfTheWholeFile() {
        val file = File.createTempFile("update", ".apk").apply { writeText("abc"); deleteOnExit() }
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", UpdateRules.sha256(file))
    }
}
