/*
 * Covers the SteadyUpdate plugin through the bridge: reporting the build and who installed it,
 * opening the installing store, downloading into the cache with progress events and a hash check,
 * resuming a partial file, committing an install session and opening the unknown-apps switch.
 */
package work.mysteady.app.update

import android.content.pm.PackageInstaller
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.mysteady.app.Host

/** Through the bridge; downloads come from the API stand-in, whose seeded file has this hash. */
@RunWith(RobolectricTestRunner::class)
class SteadyUpdatePluginTest {
    private val host = Host().apply { launch() }
    private val sha = "3c65ea93424a9c362fec0e3a69ea36031e8a358441479dd665cc6110eabe7b08"
    /**
     * A getter, so the cached file is resolved from UpdateRules.fileName of the version code and
     * hash under cacheDir/update on every read.
     */
    private val cached get() = File(host.app.cacheDir, "update/" + UpdateRules.fileName(8808, sha))

    private fun call(method: String, options: String = "{}") = host.call("SteadyUpdate", method, options)
    /**
     * By default it downloads the API server's seeded file, with its size and hash.
     */
    private fun download(url: String = "${host.apiBase}/files/steady-8808.apk", hash: String = sha) =
        call("download", """{"url":"$url","sha256":"$hash","versionCode":8808,"sizeBytes":300000}""")

    @Test
    fun getInfoReportsTheBuildAndWhoInstalledIt() {
        // The recorded installer package becomes the installSource tag. canInstall stays false
        // until allowInstalls.
        host.installedBy("ru.vk.store")
        val info = call("getInfo").last().data
        assertEquals(8807, info.getInt("versionCode"))
        assertEquals("rustore", info.getString("installSource"))
        assertFalse(info.getBoolean("canInstall"))
    }

    @Test
    fun openStoreOpensTheInstallingStoreOrRejects() {
        // With no installing store recorded, openStore is rejected.
        assertFalse(call("openStore").last().success)
        host.installedBy("com.android.vending")
        call("openStore")
        val intent = host.startedActivity()!!
        assertEquals("https://play.google.com/store/apps/details?id=work.mysteady.app", intent.dataString)
        assertEquals("com.android.vending", intent.`package`)
    }

    @Test
    fun downloadFetchesFromTheApiOriginWithProgressAndChecksTheHash() {
        // apiBase is set first, since a download URL is accepted only from the API origin; the
        // other origin at the end is rejected.
        host.call("SteadyNative", "setPrefs", """{"apiBase":"${host.apiBase}"}""")
        call("addListener", """{"eventName":"progress"}""")
        val replies = download()
        assertTrue(replies.last().success)
        // The last progress event reports the whole 300000 bytes.
        assertEquals(300000, replies.last { it.event == "progress" }.data.getLong("doneBytes"))
        assertEquals(sha, UpdateRules.sha256(cached))

        assertFalse(download(url = "https://example.com/steady.apk").last().success)
        // An expected hash that does not match the file also makes the download fail.
        assertFalse(download(hash = "0".repeat(64)).last().success)
    }

    @Test
    fun downloadResumesAPartialFile() {
        host.call("SteadyNative", "setPrefs", """{"apiBase":"${host.apiBase}"}""")
        call("addListener", """{"eventName":"progress"}""")
        // An earlier attempt broke off after 100000 of the file's bytes (byte i is i % 251).
        cached.parentFile!!.mkdirs()
        cached.writeBytes(ByteArray(100000) { (it % 251).toByte() })
        val replies = download()
        assertTrue(replies.last().success)
        // A first progress count above 100000 shows the download went on from the partial file
        // instead of starting over.
        assertTrue(replies.first { it.event == "progress" }.data.getLong("doneBytes") > 100000)
        assertEquals(sha, UpdateRules.sha256(cached))
    }

    @Test
    fun installCommitsASessionAndReportsTheInstallersAnswer() {
        host.call("SteadyNative", "setPrefs", """{"apiBase":"${host.apiBase}"}""")
        call("addListener", """{"eventName":"installResult"}""")
        download()
        // Install is rejected until installs from this app are allowed.
        assertFalse(call("install").last().success)
        host.allowInstalls()
        assertTrue(call("install").last().success)
        // The mark makes sure only the installer's answer, sent as an installResult event, is
        // read.
        val from = work.mysteady.app.JsLog.scripts.size
        host.installer(PackageInstaller.STATUS_SUCCESS)
        assertEquals("installed", host.replies(from).last().data.getString("status"))
    }

    @Test
    fun openInstallSettingsOpensTheUnknownAppsSwitch() {
        call("openInstallSettings")
        val intent = host.startedActivity()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:work.mysteady.app", intent.dataString)
    }
}
