/*
 * Drives the app under Robolectric as the system, the launcher, the web app's JavaScript and the
 * user would, so tests can check results through widget views, bridge replies and queued work.
 * Host's constructor installs the keystore, credential provider, calendar provider, test
 * WorkManager and widget providers, and it has to run before launch. Most actions end in settle,
 * which idles until the app's work stops and the placed widgets' texts hold steady. JsLog records
 * the scripts the bridge evaluates, so call and replies can read the bridge's messages by index.
 * SharedAppWidgets makes every AppWidgetManager of one application share the bound widgets,
 * providers and previews that place, remove and the preview tests use.
 */
package work.mysteady.app

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.database.ContentObserver
import android.graphics.Insets
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.provider.CalendarContract
import android.util.SizeF
import android.view.InsetsSource
import android.view.InsetsState
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.glance.appwidget.action.ActionTrampolineActivity
import androidx.glance.appwidget.action.InvisibleActionTrampolineActivity
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.getcapacitor.MessageHandler
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import com.android.internal.appwidget.IAppWidgetService
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowWebView
import stubs.ApiServer
import stubs.CalendarProviderStandIn
import stubs.CredentialProviderStandIn
import stubs.KeyStoreStandIn
import work.mysteady.app.widget.EverythingWidgetReceiver
import work.mysteady.app.widget.MixedWidgetReceiver
import work.mysteady.app.widget.QuickWidgetReceiver
import work.mysteady.app.widget.SteadyWidgetReceiver
import work.mysteady.app.widget.TasksWidgetReceiver
import work.mysteady.app.widget.WidgetConfigActivity

/**
 * The host's part under Robolectric, shared by the tests and the start: it installs the stand-ins
 * of stubs/, launches MainActivity, posts plugin calls as the WebView's JavaScript does, answers
 * permission dialogs and the installer, places and taps widgets as a launcher does, runs
 * WorkManager's due work and opens the soft keyboard. It holds no app logic.
 */
class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    val api = ApiServer()
    /**
     * The API server starts on the first read of apiBase, so tests that never use the API never
     * start it.
     */
    val apiBase: String by lazy { api.start() }
    /**
     * Set by launch; methods that reach activity before launch throw
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: MainActivity
    /**
     * Kept so that startedActivity can hand MainActivity's later intents to the running instance
     * through newIntent.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val widgetManager = AppWidgetManager.getInstance(app)
    /**
     * Robolectric's shadow of the manager, used to bind ids, set widget infos and read the views
     * Glance drew.
     */
    private val shadowWidgets = shadowOf(widgetManager)

    /**
     * The kind names every launcher method takes, mapped to their receiver classes; getValue
     * throws for a kind not listed here.
     */
    private val receivers = mapOf(
        "steady" to SteadyWidgetReceiver::class.java,
        "tasks" to TasksWidgetReceiver::class.java,
        "mixed" to MixedWidgetReceiver::class.java,
        "everything" to EverythingWidgetReceiver::class.java,
        "quick" to QuickWidgetReceiver::class.java,
    )

    /** The sizes the widget infos in res/xml ask for. */
    private val defaultSizes = mapOf(
        "steady" to (330 to 170), "tasks" to (250 to 110), "mixed" to (250 to 110),
        "everything" to (330 to 400), "quick" to (110 to 110),
    )
    /**
     * Width and height in dp for each placed widget id; view reads the width to lay the widget out
     * as it was placed.
     */
    private val sizes = HashMap<Int, Pair<Int, Int>>()

    /** The last activity intent the app started. */
    var lastIntent: Intent? = null

    /** Placed widget ids with their kind, in placing order. */
    val widgets = LinkedHashMap<Int, String>()
    /**
     * Ids start at 1 and only grow, so a removed id is never handed out again within one Host.
     */
    private var nextWidgetId = 1
    /**
     * Callback ids count up from 1 in each Host, and replies are matched to their call by this id.
     */
    private var nextCallbackId = 0
    /**
     * Set by the calendar observer and consumed by work; one change releases content-triggered
     * work only once.
     */
    private var calendarChanged = false
    /**
     * Maps the callback id of an addListener call to its event name, so later messages on that id
     * are labelled as events.
     */
    private val listeners = HashMap<String, String>()

    /**
     * Everything here happens before launch, so the app's first use of the keystore, credentials,
     * calendar, WorkManager and widget providers already finds them in place.
     */
    init {
        KeyStoreStandIn.install()
        // The platform's Credential Manager answers nothing here: hide it, so androidx.credentials
        // takes the provider a service's meta-data names, as a provider library declares it.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName
            name = "stubs.CredentialProviderService"
            metaData = Bundle().apply {
                putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", CredentialProviderStandIn::class.java.name)
            }
        })
        // Routes the calendar authority to the stubs' provider, so the app's calendar queries and
        // the observer below both go through it.
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        // A calendar change is what wakes the calendar watch's content trigger.
        app.contentResolver.registerContentObserver(CalendarContract.CONTENT_URI, true, object : ContentObserver(null) {
            // The observer was registered with notifyForDescendants true, so a change to any row
            // under the calendar URI ends up here.
            override fun onChange(selfChange: Boolean) {
                calendarChanged = true
            }
        })
        // SynchronousExecutor runs work inline on the calling thread, so work the test driver
        // releases finishes before the driver call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "130.0.6723.0"
        })
        // Makes every widget update rebuild the views, so getViewFor reflects the latest
        // RemoteViews rather than a partial reapply onto old views.
        shadowWidgets.setAlwaysRecreateViewsDuringUpdate(true)
        // A phone's "install unknown apps" switch starts off (Robolectric keeps it across tests).
        allowInstalls(false)
        // The launcher knows the app's widget kinds from its manifest.
        for (kind in receivers.keys) shadowWidgets.addInstalledProvider(info(kind, defaultSizes.getValue(kind)))
    }

    /** Android starts the app: MainActivity with [intent], as the launcher or a link sends it. */
    fun launch(intent: Intent? = null): MainActivity {
        // setup drives the activity through create, start, postCreate, resume and visible in
        // order; settle then lets the bridge and any start-up work finish.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        settle()
        return activity
    }

    /** Lets the main thread and the app's background threads run for about [ms] of time. */
    fun idle(ms: Long = 300) {
        // Works in 50 ms slices: ms 300 gives 6 slices, and anything under 100 ms still gives one.
        // Each slice advances the paused main looper's clock by 50 ms and runs what fell due. It
        // then sleeps 20 ms of real time, so real background threads make progress.
        repeat((ms / 50).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /**
     * Idles until the app's work has finished and the placed widgets show the same texts for about
     * a second (at most [maxMs]). Glance's own session work keeps running and is not waited for.
     */
    fun settle(maxMs: Long = 20_000) {
        val end = System.currentTimeMillis() + maxMs
        var last: Any? = null
        var same = 0
        // The loop ends after four stable polls in a row, or when maxMs runs out. Each poll takes
        // roughly 230 ms of real time (four 20 ms sleeps inside idle(200) plus 150 ms), so four
        // polls make about a second. Running out of time returns quietly instead of failing the
        // test.
        while (System.currentTimeMillis() < end && same < 4) {
            idle(200)
            Thread.sleep(150)
            // Work tagged by Glance is left out, because its sessions can keep running and would
            // stop settle from ever counting a stable poll.
            val running = WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).get()
                .any { info -> info.tags.none { it.startsWith("androidx.glance") } }
            val now = widgets.keys.map { texts(it) }
            // The first poll never counts, because last starts as null. Running app work, changed
            // texts or a placed widget with no texts resets the count. With no widgets placed, now
            // stays an empty list, so only running work matters.
            same = if (!running && now == last && now.none { it.isEmpty() }) same + 1 else 0
            last = now
        }
    }

    // --- the WebView's JavaScript -------------------------------------------------------------

    /** One message the bridge sent back to JavaScript. */
    class Reply(json: JSONObject, val event: String?) {
        val callbackId: String = json.optString("callbackId")
        /**
         * A saved callback stays open for later messages, so call does not treat such a reply as
         * the end of the call.
         */
        val kept = json.optBoolean("save")
        val success = json.optBoolean("success")
        /**
         * On failure the payload sits under error. A missing object becomes an empty one, so
         * toString and the tests can read fields without null checks.
         */
        val data: JSONObject = (if (success) json.optJSONObject("data") else json.optJSONObject("error")) ?: JSONObject()

        /**
         * A reply on a listener's callback id is shown as an event, whether or not it succeeded.
         */
        override fun toString(): String = when {
            event != null -> "event $event $data"
            success -> "resolve $data"
            else -> "reject ${data.optString("code")}: ${data.optString("message")}"
        }
    }

    /**
     * Posts the message the web app's JavaScript posts to Capacitor's MessageHandler, and returns
     * what the bridge sends back until the call settles: its result or rejection, and the events
     * of the listeners added earlier.
     */
    fun call(plugin: String, method: String, options: String = "{}", timeoutMs: Long = 20_000): List<Reply> {
        // The id is the per-Host counter as a string; for example, the third call in a Host gets
        // "3".
        val id = (++nextCallbackId).toString()
        // Listener calls are remembered by id, so later replies carrying that id are labelled with
        // the event name.
        if (method == "addListener") listeners[id] = JSONObject(options).optString("eventName")
        // Only scripts evaluated after this point count as replies to this call.
        val from = JsLog.scripts.size
        // The bridge keeps its message handler in a private field, so it is read by reflection to
        // post the same JSON the page's postMessage would post.
        val handler = com.getcapacitor.Bridge::class.java.getDeclaredField("msgHandler")
            .apply { isAccessible = true }.get(activity.bridge) as MessageHandler
        handler.postMessage(
            JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", JSONObject(options)).toString(),
        )
        // addListener does not wait, because its callback is saved and never settles. Other calls
        // poll every 50 ms until a final reply with their id arrives or the timeout passes.
        // Reaching the timeout does not fail the test.
        val end = System.currentTimeMillis() + timeoutMs
        while (method != "addListener" && System.currentTimeMillis() < end &&
            replies(from).none { it.callbackId == id && !it.kept }
        ) idle(50)
        // A further 100 ms lets events and messages that follow the result land before they are
        // read.
        idle(100)
        return replies(from)
    }

    /** What the web app does once the user signed in: the session, then the prefs, pointing at the API stand-in. */
    fun signIn(calendarIds: String = "[]", token: String = api.token) {
        call("SteadyNative", "setSession", JSONObject().put("token", token).toString())
        // calendarIds is spliced into the JSON as raw text, so it must be a JSON array literal.
        // apiBase points the app at the local API server.
        call(
            "SteadyNative", "setPrefs",
            """{"apiBase":"$apiBase","theme":"light","handedness":"right","deviceCalendarIds":$calendarIds,"timezone":"UTC","timezoneMode":"pinned","locale":"en"}""",
        )
        // Runs the network-bound work the two calls enqueued, so it has finished before signIn
        // returns.
        work()
    }

    /** The bridge's messages to JavaScript since script [from]. */
    fun replies(from: Int): List<Reply> = JsLog.scripts.drop(from).map { script ->
        val json = JSONObject(script.substringAfter("fromNative(").substringBeforeLast(")"))
        // Parses the text between the first "fromNative(" and the last closing parenthesis as
        // JSON. The callback id then picks the listener's event name, if that id belongs to an
        // addListener call.
        Reply(json, listeners[json.optString("callbackId")])
    }

    /**
     * The user's answer to the permission dialog the last call opened, or, with [names], to the
     * system settings before any call.
     */
    fun answer(allow: Boolean, vararg names: String) {
        // With no names, the dialog is the permission request the activity started for a result.
        // With names, no dialog is consumed.
        val dialog = if (names.isEmpty()) shadowOf(activity).nextStartedActivityForResult?.intent else null
        val permissions = if (names.isNotEmpty()) {
            // Short names get the android.permission. prefix, so "CAMERA" becomes
            // android.permission.CAMERA; names containing a dot stay as given.
            names.map { if ('.' in it) it else "android.permission.$it" }.toTypedArray()
        } else {
            // Returns without changing anything when no permission dialog was started.
            dialog?.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) ?: return
        }
        // The application's grant state is changed before the result is delivered, so permission
        // checks made while handling the result already agree with it.
        if (allow) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        if (dialog != null) {
            // The permission controller's answer comes back as the result of the activity it showed.
            val results = IntArray(permissions.size) {
                if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            }
            shadowOf(activity).receiveResult(
                dialog, Activity.RESULT_OK,
                Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results),
            )
        }
        settle()
    }

    // --- activities the app starts --------------------------------------------------------------

    /**
     * Starts the activities the app asked for, as Android does: Glance's trampolines (a tap in a
     * widget's list) run and start what they stand for, and MainActivity (single task, already
     * running) gets its intent through onNewIntent. Returns the last intent started since the
     * previous look, trampolines aside; [lastIntent] keeps it.
     */
    fun startedActivity(): Intent? {
        var last: Intent? = null
        // Robolectric hands the most recent first.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()
        // Handled oldest first, settling after each one, so every activity sees the state the
        // earlier ones left.
        for (next in started) {
            when (next.component?.className) {
                // The permission dialog is answered through answer().
                null -> if (next.action != PackageManager.ACTION_REQUEST_PERMISSIONS) last = next
                // Setting up a trampoline makes it start its target, which lands back in
                // Robolectric's started queue.
                ActionTrampolineActivity::class.java.name ->
                    Robolectric.buildActivity(ActionTrampolineActivity::class.java, next).setup()
                InvisibleActionTrampolineActivity::class.java.name ->
                    Robolectric.buildActivity(InvisibleActionTrampolineActivity::class.java, next).setup()
                MainActivity::class.java.name -> {
                    // MainActivity already runs, so its intent goes to the existing instance
                    // through onNewIntent instead of creating a second one.
                    controller.newIntent(next)
                    last = next
                }
                else -> last = next
            }
            settle()
        }
        // Trampolines start further activities, so the queue is read again. If that second look
        // finds nothing, the last intent from the first look stands.
        val trampolined = started.any { it.component?.className?.contains("Trampoline") == true }
        // lastIntent changes only when a non-null intent is found, so it keeps an earlier intent
        // across empty looks.
        return (if (trampolined) startedActivity() ?: last else last)?.also { lastIntent = it }
    }

    // --- the launcher -------------------------------------------------------------------------


    /**
     * Binds a new widget id to [kind]'s receiver at [widthDp]×[heightDp] and sends the broadcasts a
     * launcher sends: APPWIDGET_ENABLED for the first of its kind, then APPWIDGET_UPDATE.
     */
    fun place(kind: String, widthDp: Int? = null, heightDp: Int? = null): Int {
        val component = ComponentName(app, receivers.getValue(kind))
        // Both sizes must be given to override the default; giving only one falls back to the
        // kind's default size.
        val (width, height) = if (widthDp != null && heightDp != null) widthDp to heightDp else defaultSizes.getValue(kind)
        // Checked before binding, so first is true only while no id of this kind is bound; it
        // decides whether APPWIDGET_ENABLED is sent.
        val first = widgetManager.getAppWidgetIds(component).isEmpty()
        val id = nextWidgetId++
        shadowWidgets.bindAppWidgetId(id, component)
        shadowWidgets.putWidgetInfo(id, info(kind, width to height))
        // Min and max are equal in each dimension and a single exact size is listed, so the widget
        // sees one fixed size, such as 330×170 dp for a default steady widget.
        widgetManager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height)
            putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(width.toFloat(), height.toFloat())))
        })
        // Recorded before the broadcasts, so settle, which polls every placed widget, also waits
        // for this one's texts.
        widgets[id] = kind
        sizes[id] = width to height
        if (first) deliver(kind, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        deliver(kind, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        settle()
        return id
    }

    /**
     * Builds the provider info used both for the installed provider and for each placed widget.
     * The initial layout is Glance's loading layout, and every kind is configured through
     * WidgetConfigActivity.
     */
    private fun info(kind: String, size: Pair<Int, Int>) = AppWidgetProviderInfo().apply {
        provider = ComponentName(app, receivers.getValue(kind))
        minWidth = size.first
        minHeight = size.second
        initialLayout = androidx.glance.appwidget.R.layout.glance_default_loading_layout
        configure = ComponentName(app, WidgetConfigActivity::class.java)
        widgetCategory = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN
    }

    /**
     * Sends [intent] to [kind]'s receiver alone, as Android sends the launcher's widget broadcasts
     * (Robolectric's sendBroadcast would also hand an explicit intent to every receiver whose
     * filter matches its action).
     */
    private fun deliver(kind: String, intent: Intent) {
        // A fresh receiver instance for every broadcast, as the system creates one for each
        // delivery.
        val receiver = receivers.getValue(kind).getDeclaredConstructor().newInstance()
        // Robolectric's pending result is built through its private factory, so a goAsync call in
        // the receiver gets a result to finish instead of null.
        val result = Class.forName("org.robolectric.shadows.ShadowBroadcastPendingResult")
            .getDeclaredMethod("create", Int::class.java, String::class.java, Bundle::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(null, 0, null, null, false)
        receiver.setPendingResult(result as BroadcastReceiver.PendingResult)
        // The component is set to the exact receiver class, and onReceive runs directly on the
        // test thread.
        receiver.onReceive(app, intent.setComponent(ComponentName(app, receiver.javaClass)))
    }

    /** The user removes the last placed [kind] widget: APPWIDGET_DELETED, and DISABLED for the last one. */
    fun remove(kind: String) {
        // Picks the most recently placed widget of this kind; it throws NoSuchElementException
        // when none is placed.
        val id = widgets.entries.last { it.value == kind }.key
        widgets.remove(id)
        // The launcher's AppWidgetHost.deleteAppWidgetId: the id is no longer bound.
        (ShadowAppWidgetManager::class.java.getDeclaredField("widgetInfos").apply { isAccessible = true }
            .get(shadowWidgets) as MutableMap<*, *>).remove(id)
        deliver(kind, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // Checked after the id has left widgets, so DISABLED is sent only when this was the last
        // widget of its kind.
        if (widgets.values.none { it == kind }) deliver(kind, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        settle()
    }

    /** The widget's drawn view, laid out at its width. */
    private fun view(id: Int): View? = shadowWidgets.getViewFor(id)?.let { layOut(it, sizes.getValue(id).first) }

    /** Lays [view] out [widthDp] wide and tall enough for every list row to be drawn. */
    fun layOut(view: View, widthDp: Int): View {
        // Converts dp to px with the display density; for example, 330 dp at density 2.0 is 660
        // px.
        val width = (widthDp * app.resources.displayMetrics.density).toInt()
        // A fixed, exact height of 20,000 px gives every list row room to lay out, so texts and
        // find also see rows that a real widget would need scrolling to reach.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20_000, View.MeasureSpec.EXACTLY),
        )
        view.layout(0, 0, width, 20_000)
        return view
    }

    /** The texts the widget shows, with the descriptions of images and buttons in brackets. */
    fun texts(id: Int): List<String> = view(id)?.let(::texts) ?: emptyList()

    /**
     * Walks the views depth first, each parent before its children. A TextView gives its text and
     * any other view gives its content description in brackets, such as "[Add]". Hidden views are
     * skipped together with their children, and empty strings are dropped.
     */
    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        // A TextView's content description is never read, even when it has one.
        val own = if (view is TextView) view.text?.toString() else view.contentDescription?.let { "[$it]" }
        val children = (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { texts(group.getChildAt(it)) } }
        return listOfNotNull(own?.takeIf { it.isNotEmpty() }) + children.orEmpty()
    }

    /** The widget the last [tap] clicked. */
    var tapped = 0

    /** Clicks the view of a placed widget that shows [text] (or whose description it is). */
    fun tap(text: String): Intent? {
        // Drains the activities started earlier, so the returned intent comes only from this tap.
        startedActivity()
        // Newest widgets first, so when several widgets show the text, the most recently placed
        // one is tapped.
        for (id in widgets.keys.reversed()) {
            val target = view(id)?.let { find(it, text) } ?: continue
            tapped = id
            var view: View = target
            // Climbs from the matching view to the nearest ancestor with a click listener, or to a
            // row whose parent is an AdapterView. Reaching the root without either fails the test.
            while (true) {
                val parent = view.parent
                if (view.hasOnClickListeners()) {
                    view.performClick()
                    break
                }
                if (parent is AdapterView<*>) {
                    // A row is clicked through its list, so the list's item-click handling runs as
                    // it would on a touch.
                    parent.performItemClick(view, parent.getPositionForView(view), 0)
                    break
                }
                view = parent as? View ?: error("nothing to tap at \"$text\"")
            }
            settle()
            return startedActivity()
        }
        // Fails the test when no placed widget shows the text.
        error("no widget shows \"$text\"")
    }

    /**
     * Uses the same order and the same hidden-view rule as texts. The text or description must
     * match exactly, and the first hit wins.
     */
    private fun find(view: View, text: String): View? {
        if (view.visibility != View.VISIBLE) return null
        if ((view as? TextView)?.text?.toString() == text || view.contentDescription?.toString() == text) return view
        val group = view as? ViewGroup ?: return null
        return (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), text) }
    }

    /**
     * Opens WidgetConfigActivity for widget [id] as the launcher does, picks [variant] and presses
     * Done; returns the finished screen.
     */
    fun configure(id: Int, variant: String): WidgetConfigActivity {
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .setComponent(ComponentName(app, WidgetConfigActivity::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val screen = Robolectric.buildActivity(WidgetConfigActivity::class.java, intent).setup().get()
        // The variant name picks the radio button whose resource id is variant_ followed by that
        // name.
        val button = app.resources.getIdentifier("variant_$variant", "id", app.packageName)
        screen.findViewById<RadioGroup>(R.id.widget_variants).check(button)
        screen.findViewById<View>(R.id.widget_config_done).performClick()
        // Waits up to 10 s for the screen to finish after Done, then settles. A screen that never
        // finishes is returned unfinished rather than failing the test.
        val end = System.currentTimeMillis() + 10_000
        while (!screen.isFinishing && System.currentTimeMillis() < end) idle(50)
        settle()
        return screen
    }

    // --- WorkManager --------------------------------------------------------------------------

    /**
     * Runs the work that is due: work waiting only for the network (the host is online), the
     * calendar watch once the calendar changed, and, when [later], delayed and periodic work as
     * if their time had come.
     */
    fun work(later: Boolean = false): List<String> {
        // Names of the released workers, without duplicates and in release order across all three
        // rounds.
        val released = LinkedHashSet<String>()
        val driver = checkNotNull(WorkManagerTestInitHelper.getTestDriver(app))
        // Three rounds, because work that runs can enqueue more work that only becomes due in the
        // next round.
        repeat(3) {
            val pending = WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
            // Delayed work first: the refresh that other work runs re-arms (replaces) the day's job.
            // Work that ran meanwhile may have replaced another: it is then no longer there to run.
            val apps = pending.filter { info -> info.tags.none { it.startsWith("androidx.glance") } }
            // Sorting on the boolean puts false first, so work with an initial delay is handled
            // before immediate work. runCatching swallows failures, such as driving work that an
            // earlier run already replaced.
            for (info in apps.sortedBy { it.initialDelayMillis == 0L }) runCatching {
                // The worker's short name is the text after the last dot of its tag starting with
                // "work."; for example, a tag work.a.B gives B.
                val name = info.tags.first { it.startsWith("work.") }.substringAfterLast('.')
                // Content-triggered work is released only when the calendar changed since the last
                // check. The flag is cleared after the first such work either way, so one change
                // releases one piece of work.
                if (info.constraints.contentUriTriggers.isNotEmpty()) {
                    if (calendarChanged) driver.setAllConstraintsMet(info.id).also { released += name }
                    calendarChanged = false
                    return@runCatching
                }
                // The host counts as online, so any network constraint is met.
                if (info.constraints.requiredNetworkType != NetworkType.NOT_REQUIRED) driver.setAllConstraintsMet(info.id)
                if (later && info.initialDelayMillis > 0) driver.setInitialDelayMet(info.id)
                if (later && info.periodicityInfo != null) driver.setPeriodDelayMet(info.id)
                // Work that needs no network is listed only when later is set; otherwise the
                // driver did nothing for it.
                if (info.constraints.requiredNetworkType != NetworkType.NOT_REQUIRED || later) released += name
            }
            settle()
        }
        return released.toList()
    }

    /** The app's work waiting for its time or its constraints, by worker. */
    fun pendingWork(): List<String> =
        WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
            .mapNotNull { info -> info.tags.firstOrNull { it.startsWith("work.") }?.substringAfterLast('.') }

    /**
     * A request to the API stand-in with the session's token, as the user's other device (the web
     * app) sends it; returns the status and the body.
     */
    fun server(method: String, path: String, body: String? = null): String {
        // Sends api.token, the same token signIn gives the app by default, so the request acts for
        // the same account.
        val request = Request.Builder().url(apiBase + path).header("Authorization", "Bearer ${api.token}")
            .method(method, body?.toRequestBody("application/json".toMediaType())).build()
        // Returns the code and the body, such as "200 {...}"; a missing body prints as null. use
        // closes the response.
        return OkHttpClient().newCall(request).execute().use { "${it.code} ${it.body?.string()}" }
    }

    // --- the package installer and the stores -------------------------------------------------

    /** The system installer's answer to the last committed session, sent to its status receiver. */
    fun installer(status: Int) {
        // Takes the app's most recent installer session; throws NoSuchElementException when the
        // app created none.
        val session = app.packageManager.packageInstaller.mySessions.last().sessionId
        // Looks up, without creating one, a broadcast PendingIntent whose request code is the
        // session id and whose action is this one. Null means the app registered none, and the
        // test fails.
        val result = PendingIntent.getBroadcast(
            app, session, Intent("work.mysteady.app.INSTALL_RESULT").setPackage(app.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        ) ?: error("no committed session")
        // The status extra is filled into the app's PendingIntent; for example,
        // PackageInstaller.STATUS_SUCCESS reports a finished install.
        result.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status))
        settle()
    }

    /** The user's "install unknown apps" switch for this app. */
    fun allowInstalls(allow: Boolean = true) = shadowOf(app.packageManager).setCanRequestPackageInstalls(allow)

    /** The store (its package) that installed the app. */
    fun installedBy(store: String) = shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, store, store)

    // --- the soft keyboard --------------------------------------------------------------------

    /**
     * The soft keyboard opens at [px] (0 closes it) as Android dispatches it to the window: the
     * IME animation's callbacks around the window's new insets, then the layout. Returns the
     * height of the content's child.
     */
    fun keyboard(px: Int): Int {
        val root = activity.window.decorView
        val insets = root.viewRootImpl.insetsController
        // The window height is read once, and the IME frame covers its bottom px; for example, px
        // 200 in a 2000 px window gives a frame from 1800 to 2000.
        val height = root.height
        val ime = WindowInsets.Type.ime()
        val animation = WindowInsetsAnimation(ime, null, 250)
        // Prepare is dispatched before the insets change and start after it, the order in which
        // views receive the animation callbacks.
        root.dispatchWindowInsetsAnimationPrepare(animation)
        // A copy of the current insets state in which only the IME source is changed.
        val state = InsetsState(insets.state, true)
        state.getOrCreateSource(InsetsSource.ID_IME, ime).apply {
            frame = Rect(0, height - px, root.width, height)
            // With px 0 the IME source is marked hidden, so the same path also closes the
            // keyboard.
            isVisible = px > 0
        }
        // Handing the new state to the insets controller makes the window dispatch the new insets.
        insets.onStateChanged(state)
        idle(50)
        root.dispatchWindowInsetsAnimationStart(animation, WindowInsetsAnimation.Bounds(Insets.NONE, Insets.of(0, 0, 0, px)))
        // Four progress frames at 25, 50, 75 and 100 percent, with the IME inset rising in step:
        // 50, 100, 150 and 200 for px 200.
        for (step in 1..4) {
            animation.fraction = step / 4f
            val frame = WindowInsets.Builder(root.rootWindowInsets).setInsets(ime, Insets.of(0, 0, 0, px * step / 4)).build()
            root.dispatchWindowInsetsAnimationProgress(frame, listOf(animation))
        }
        root.dispatchWindowInsetsAnimationEnd(animation)
        // Gives the layout pass after the animation's end time to finish before the height is
        // read.
        idle(800)
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        // Returns the content child's explicit layout height when it is 0 or more. Otherwise it
        // returns the measured height, because MATCH_PARENT and WRAP_CONTENT are negative values.
        return content.getChildAt(0).let { if (it.layoutParams.height >= 0) it.layoutParams.height else it.height }
    }
}

/** Records every script the app evaluates in the WebView: the bridge's messages to JavaScript. */
@Implements(WebView::class)
class JsLog : ShadowWebView() {
    /**
     * Each script is recorded after the normal handling, in evaluation order. The list is static
     * and shared by every Host, which is why call and replies work with indexes into it.
     */
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
    }

    companion object {
        /**
         * A copy-on-write list, so the bridge can append from any thread while a test iterates it.
         */
        val scripts = CopyOnWriteArrayList<String>()
    }
}

/**
 * One launcher for the whole app, as on a phone: Robolectric keeps the bound widgets per
 * AppWidgetManager instance, and a context made by createConfigurationContext (the config
 * screen's, localized) gets its own instance; here every instance of a test's application shares
 * the first one's state.
 */
@Implements(AppWidgetManager::class)
class SharedAppWidgets : ShadowAppWidgetManager() {
    /**
     * Each new manager adopts the maps the shared cache holds for the current application, and the
     * first manager's own maps seed the cache. When the application object changes, as between
     * tests, the cache is cleared, so no widget state carries over from one test to the next.
     */
    @Implementation
    override fun __constructor__(context: Context, service: IAppWidgetService?) {
        super.__constructor__(context, service)
        val app = RuntimeEnvironment.getApplication()
        if (owner !== app) shared.clear()
        owner = app
        for (name in listOf("widgetInfos", "installedProviders", "widgetPreviews")) {
            val field = ShadowAppWidgetManager::class.java.getDeclaredField(name).apply { isAccessible = true }
            // getOrPut stores this instance's map on first use; every later instance then replaces
            // its own field with that same object.
            field.set(this, shared.getOrPut(name) { field.get(this) })
        }
    }

    private companion object {
        var owner: Any? = null
        val shared = HashMap<String, Any>()
    }
}
