/*
 * Runs the whole app from a plain-text script inside one Robolectric test. A Host is created and
 * launched, and the run reports which bridge plugins loaded and whether the quick widget publishes
 * a preview. Each script line is then split into a verb and its words and sent to the matching
 * Host method. Before each command the run notes how many scripts JsLog holds, then asks
 * Host.replies for everything after that mark, so replies that arrive during a command print
 * beneath it. A failing command prints its message and the script goes on.
 */
package work.mysteady.app

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.pm.PackageInstaller
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.mysteady.app.widget.QuickWidgetReceiver

/**
 * The start: runs the app under Robolectric the way Android runs it (README). It starts the
 * stand-ins, launches MainActivity, then reads a command file line by line (the example runs every
 * job; -Dcommands=file picks another), prints each line and what came back. Each command is the
 * host's or the user's part only; everything printed comes from the app's own classes.
 */
@RunWith(RobolectricTestRunner::class)
class SteadyStart {
    @Test
    fun run() {
        val host = Host()
        val file = System.getProperty("commands").orEmpty()
        // With no commands property the bundled example resource is read, and checkNotNull stops
        // the run at once if it is missing. A given path is read as a plain file.
        val lines = if (file.isBlank()) checkNotNull(javaClass.getResource("/start/example.txt")).readText().lines() else File(file).readLines()
        val app = host.launch()
        // getPlugin gives null for a name the bridge did not register, so only plugins that
        // actually loaded are listed.
        val plugins = listOf("SteadyNative", "SteadyUpdate", "SteadyCalendar", "SteadyPasskey").filter { app.bridge.getPlugin(it) != null }
        // True only when the widget manager returns a preview for the QuickWidgetReceiver
        // provider.
        val previews = AppWidgetManager.getInstance(host.app).getWidgetPreview(ComponentName(host.app, QuickWidgetReceiver::class.java), null, 7) != null
        println("Steady started: plugins ${plugins.joinToString()}; widget previews published: $previews; the API stand-in at ${host.apiBase}")
        for (line in lines.map(String::trim)) {
            // Blank lines and lines starting with # are script comments and produce no output.
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // Replies are counted from this mark, so the ones printed below belong to this command
            // alone.
            val from = JsLog.scripts.size
            // Any exception ends only the current command and prints as a "!" line.
            try {
                run(host, line)
            } catch (e: Exception) {
                println("  ! ${e.message ?: e}")
            }
            // What the bridge sent to JavaScript meanwhile: results, rejections and events.
            host.replies(from).forEach { println("  $it") }
        }
    }

    private fun run(host: Host, line: String) {
        // The line is already trimmed and non-empty, so words[0] is always the verb.
        val words = line.split(Regex("\\s+"))
        val rest = words.drop(1)
        when (words[0]) {
            "call" -> {
                // The first argument must read Plugin.method. With no dot the destructuring
                // throws, and the loop reports it. The options are the rest of the line, or "{}"
                // when nothing follows, so "call SteadyNative.refreshWidget" sends {}.
                val (plugin, method) = rest[0].split('.')
                host.call(plugin, method, expand(host, line.substringAfter(rest[0]).trim().ifEmpty { "{}" }))
            }
            "allow", "refuse" -> host.answer(words[0] == "allow", *rest.filter { it != "permission" }.toTypedArray())
            "place" -> {
                // Optional second and third words are passed as numbers, and a non-numeric word
                // throws NumberFormatException.
                val id = host.place(rest[0], rest.getOrNull(1)?.toInt(), rest.getOrNull(2)?.toInt())
                printWidget(host, id)
            }
            "remove" -> {
                host.remove(rest[0])
                println("  waiting work: ${host.pendingWork().joinToString()}")
            }
            "tap" -> {
                // The label is the text between the first and the last quote, so tap "Add task"
                // taps Add task.
                val started = host.tap(line.substringAfter('"').substringBeforeLast('"'))
                printWidget(host, host.tapped)
                started?.let { println("  started $it") }
            }
            "work" -> {
                // "work later" passes later = true, and every placed widget is printed afterwards.
                println("  ran: ${host.work(later = rest.firstOrNull() == "later").joinToString()}")
                host.widgets.keys.forEach { printWidget(host, it) }
            }
            "configure" -> {
                // "widget" picks the last placed widget; any other word picks the last one whose
                // kind matches it. No match throws NoSuchElementException.
                val id = host.widgets.keys.last { rest[0] == "widget" || host.widgets[it] == rest[0] }
                println("  result ${shadowOf(host.configure(id, rest[1])).resultCode}")
                printWidget(host, id)
            }
            "keyboard" -> println("  content height ${host.keyboard(rest[0].toInt())}")
            "installer" -> host.installer(
                when (rest[0]) {
                    "success" -> PackageInstaller.STATUS_SUCCESS
                    "cancel" -> PackageInstaller.STATUS_FAILURE_ABORTED
                    else -> PackageInstaller.STATUS_FAILURE
                },
            )
            "allow-installs" -> host.allowInstalls()
            "installed-by" -> host.installedBy(rest[0])
            "intent" -> println("  ${host.startedActivity() ?: host.lastIntent}")
            "server" -> println("  " + host.server(rest[0], rest[1], expand(host, line.substringAfter(rest[1]).trim()).ifEmpty { null }))
            else -> println("  unknown command")
        }
    }

    /**
     * The file's placeholders: ${api} is the API stand-in's base URL, ${day+N} the ISO date N days
     * from today and ${day+N HH:mm} that moment in epoch ms, both in UTC (the zone the example pins).
     */
    private fun expand(host: Host, text: String): String =
        Regex("""\$\{day([+-]\d+)( \d\d:\d\d)?}""").replace(text.replace("\${api}", host.apiBase)) { match ->
            val day = LocalDate.now(ZoneOffset.UTC).plusDays(match.groupValues[1].toLong())
            // ${api} is replaced first. The regex then takes a signed day offset and an optional "
            // HH:mm". For example, ${day+1 09:30} becomes tomorrow at 09:30 UTC in epoch ms, and
            // ${day-2} becomes the ISO date two days ago.
            val time = match.groupValues[2].trim()
            if (time.isEmpty()) day.toString() else day.atTime(LocalTime.parse(time)).toInstant(ZoneOffset.UTC).toEpochMilli().toString()
        }

    /**
     * Shows the widget's id, its kind from host.widgets (null if it was never placed) and its
     * visible texts.
     */
    private fun printWidget(host: Host, id: Int) =
        println("  widget $id ${host.widgets[id]}: ${host.texts(id).joinToString(" | ")}")

    companion object {
        /** Runs the start outside the test run (profile "start" of pom.xml). */
        @JvmStatic
        fun main(args: Array<String>) {
            // The exit code is 0 only when the test passed, so a calling script can check it; each
            // failure's trace is printed first.
            val result = JUnitCore().run(SteadyStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
