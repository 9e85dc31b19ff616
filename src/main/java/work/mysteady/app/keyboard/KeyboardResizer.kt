/*
 * Resizes the activity's first content child so that its height follows the on-screen keyboard.
 * Heights come from three sources: a window-insets animation callback on the root view, a global
 * layout listener, and one initial pass at install. Each source passes its height through
 * KeyboardHeightTracker, with KeyboardMemory adjusting the IME inset for the current keyboard key.
 * The captured key is refreshed in onPrepare and read by every later calculation. When an IME
 * animation ends with the keyboard open, a delayed settle pass re-applies the height unless a new
 * animation cancels it first.
 */
package work.mysteady.app.keyboard

import android.app.Activity
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Подгоняет высоту корня под клавиатуру: во время анимации IME — колбэками
 * `WindowInsetsAnimationCompat`, вне её — через `OnGlobalLayoutListener`.
 */
object KeyboardResizer {

    /** Нужен ли шов: только когда для окна действует принудительный edge-to-edge. */
    fun appliesTo(activity: Activity): Boolean {
        val value = TypedValue()
        // optOut is true only when the theme resolves the attribute and its data is nonzero; an
        // unresolved attribute counts as no opt-out.
        val optOut = activity.theme
            .resolveAttribute(android.R.attr.windowOptOutEdgeToEdgeEnforcement, value, true) &&
            value.data != 0
        return EdgeToEdge.enforced(Build.VERSION.SDK_INT, activity.applicationInfo.targetSdkVersion, optOut)
    }

    /** Подключаем шов к корню. */
    fun install(activity: Activity, perFrame: Boolean) {
        // If there is no content frame or it has no child, install does nothing. Insets and
        // callbacks attach to rootView, while only the host child is resized.
        val content = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        val host = content.getChildAt(0) ?: return
        val root = content.rootView

        val tracker = KeyboardHeightTracker(perFrame)
        // The strip threshold is converted from dp to pixels and truncated. For example, 16 dp at
        // density 2.75 would give 44 px.
        val memory = KeyboardMemory((KeyboardMemory.STRIP_DP * activity.resources.displayMetrics.density).toInt())
        // A var so that the lambdas below see the value most recently written by onPrepare.
        var key = keyNow(activity)

        // Доводит высоту по устоявшейся клавиатуре, когда анимации уже нет.
        val settle = Runnable {
            guarded(root, content, host) {
                // Skips while the tracker reports a running animation, so this pass cannot
                // override frame-by-frame heights.
                if (tracker.isRunning) return@guarded
                val insets = liveInsets(root) ?: return@guarded
                host.setHeight(tracker.onLayout(heightOf(
                    content,
                    memory.settle(key, insets.imeOf(), insets.navOf()),
                    insets.navOf(),
                )))
            }
        }

        // DISPATCH_MODE_STOP keeps this animation from being dispatched further down to child
        // views.
        ViewCompat.setWindowInsetsAnimationCallback(root, object : WindowInsetsAnimationCompat.Callback(
            DISPATCH_MODE_STOP,
        ) {
            override fun onPrepare(animation: WindowInsetsAnimationCompat) {
                // Animations without the IME type bit are ignored, and their settle task is left
                // pending.
                if (!animation.isIme) return
                // Новая анимация отменяет отложенный settle; ключ клавиатуры
                // обновляем к её началу.
                root.removeCallbacks(settle)
                key = keyNow(activity)
                tracker.onStart()
            }

            override fun onStart(
                animation: WindowInsetsAnimationCompat,
                bounds: WindowInsetsAnimationCompat.BoundsCompat,
            ): WindowInsetsAnimationCompat.BoundsCompat {
                // Bounds are returned unchanged; only the host height is set from memory.atStart.
                if (animation.isIme) guarded(root, content, host) {
                    val insets = liveInsets(root) ?: return@guarded
                    host.setHeight(tracker.onAnimationStart(heightOf(
                        content,
                        memory.atStart(key, insets.imeOf(), insets.navOf()),
                        insets.navOf(),
                    )))
                }
                return bounds
            }

            override fun onProgress(
                insets: WindowInsetsCompat,
                runningAnimations: List<WindowInsetsAnimationCompat>,
            ): WindowInsetsCompat {
                // Frames of non-IME animations pass through with no height change.
                if (runningAnimations.none { it.isIme }) return insets

                guarded(root, content, host) {
                    // The target uses this frame's interpolated insets, while the remembered
                    // height uses the live root insets.
                    host.setHeight(tracker.onProgress(targetOf(content, insets), rememberedHeight(root, memory, key, content)))
                }
                return insets
            }

            override fun onEnd(animation: WindowInsetsAnimationCompat) {
                if (!animation.isIme) return

                // Если инсеты в конце не прочитались, трекер получает null.
                val remembered = try {
                    // The exception is caught here rather than by guarded so that tracker.onEnd
                    // still runs with a null value.
                    rememberedHeight(root, memory, key, content)
                } catch (e: RuntimeException) {
                    Log.w(TAG, "инсеты в конце анимации не прочитаны", e)
                    null
                }
                guarded(root, content, host) { host.setHeight(tracker.onEnd(remembered)) }

                // Клавиатура закрыта или инсетов нет — доводить нечего.
                try {
                    val insets = liveInsets(root) ?: return
                    // The keyboard counts as closed when the IME bottom inset does not exceed the
                    // bars' inset. For example, ime 0 and nav 48 returns early, while ime 900
                    // posts settle.
                    if (insets.imeOf() <= insets.navOf()) return
                } catch (e: RuntimeException) {
                    return
                }

                // onPrepare removes this task, so only a keyboard that stays open after SETTLE_MS
                // gets a settle pass.
                root.postDelayed(settle, KeyboardMemory.SETTLE_MS)
            }
        })

        // Runs on every layout pass. setHeight skips equal values, which stops this listener from
        // triggering layouts without end.
        root.viewTreeObserver.addOnGlobalLayoutListener {
            guarded(root, content, host) {
                host.setHeight(rememberedHeight(root, memory, key, content)?.let(tracker::onLayout))
            }
        }

        // Начальная высота по текущим инсетам.
        guarded(root, content, host) { host.setHeight(currentHeight(root, content)?.let(tracker::onLayout)) }
    }

    /** Ключ клавиатуры: метод ввода, ориентация и ширина экрана в dp. */
    private fun keyNow(activity: Activity) =
        (Settings.Secure.getString(activity.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD) ?: "?") +
            "|${activity.resources.configuration.orientation}" +
            "|${activity.resources.configuration.screenWidthDp}"

    /**
     * The bottom IME inset, usually 0 while the keyboard is hidden.
     */
    private fun WindowInsetsCompat.imeOf(): Int = getInsets(WindowInsetsCompat.Type.ime()).bottom
    private fun WindowInsetsCompat.navOf(): Int = getInsets(WindowInsetsCompat.Type.systemBars()).bottom

    /** Целевая высота по высоте `content` и нижним отступам IME и системных баров. */
    private fun heightOf(content: FrameLayout, ime: Int, nav: Int) =
        KeyboardHeight.target(content.height, ime, nav)

    /** То же самое, но прямо из готовых инсетов. */
    private fun targetOf(content: FrameLayout, insets: WindowInsetsCompat) =
        heightOf(content, insets.imeOf(), insets.navOf())

    /**
     * Returns null while the root is not attached; the callers then skip the update.
     */
    private fun liveInsets(root: View) = ViewCompat.getRootWindowInsets(root)

    private fun currentHeight(root: View, content: FrameLayout) =
        liveInsets(root)?.let { targetOf(content, it) }

    /** Высота по отступу IME, поправленному [KeyboardMemory] для текущего ключа. */
    private fun rememberedHeight(root: View, memory: KeyboardMemory, key: String, content: FrameLayout) =
        liveInsets(root)?.let {
            // Only the IME value goes through memory.adjust; the nav inset is passed on unchanged.
            heightOf(content, memory.adjust(key, it.imeOf(), it.navOf()), it.navOf())
        }

    private fun View.setHeight(height: Int?) {
        // A null height means nothing could be computed, so the current height is kept.
        if (height == null) return
        val lp = layoutParams
        if (lp.height == height) return
        lp.height = height
        // Reassigning layoutParams is what requests a new layout with the changed height.
        layoutParams = lp
    }

    /**
     * Ошибка в расчёте кадра не роняет колбэк: вместо него ставим конечную
     * высоту по живым инсетам.
     */
    private fun guarded(root: View, content: FrameLayout, host: View, block: () -> Unit) {
        try {
            block()
        } catch (e: RuntimeException) {
            Log.w(TAG, "кадр клавиатуры не посчитан, ставим конечную высоту", e)
            // The fallback bypasses the tracker and memory, and a second failure is only logged,
            // so the callback never throws.
            try {
                host.setHeight(currentHeight(root, content))
            } catch (e2: RuntimeException) {
                Log.w(TAG, "конечная высота тоже не посчитана", e2)
            }
        }
    }

    /**
     * Parsed as (typeMask and ime) != 0, so it is true whenever the IME bit is set, even when
     * other types are combined with it.
     */
    private val WindowInsetsAnimationCompat.isIme get() = typeMask and WindowInsetsCompat.Type.ime() != 0

    private const val TAG = "SteadyKeyboard"
}
