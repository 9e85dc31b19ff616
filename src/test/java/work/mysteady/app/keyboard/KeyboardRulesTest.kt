/*
 * Checks three pure keyboard helpers: whether the platform forces edge-to-edge drawing, which
 * content height leaves room for the keyboard, and how KeyboardHeightTracker and KeyboardMemory
 * decide when a new height must be applied and when a settled height is kept.
 */
package work.mysteady.app.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KeyboardRulesTest {
    @Test
    fun edgeToEdgeIsEnforcedFromAndroid15UnlessOptedOutAndAlwaysFrom16WithTarget36() {
        // Not enforced below SDK 35. From 35 it is enforced unless the app opts out, and on 36
        // with target 36 the opt-out no longer counts.
        assertFalse(EdgeToEdge.enforced(sdk = 34, targetSdk = 35, optedOut = false))
        assertTrue(EdgeToEdge.enforced(sdk = 35, targetSdk = 35, optedOut = false))
        assertFalse(EdgeToEdge.enforced(sdk = 35, targetSdk = 35, optedOut = true))
        assertTrue(EdgeToEdge.enforced(sdk = 36, targetSdk = 36, optedOut = true))
        assertFalse(EdgeToEdge.enforced(sdk = 36, targetSdk = 35, optedOut = true))
    }

    @Test
    fun theTargetHeightIsTheParentLessTheKeyboardAboveTheNavigationBar() {
        // Only the keyboard's part above the navigation bar is taken away: 2000 − (900 − 100) =
        // 1200. When the keyboard is no taller than the bar the result is FULL, and it never drops
        // below 0.
        assertEquals(1200, KeyboardHeight.target(parentHeight = 2000, ime = 900, nav = 100))
        assertEquals(KeyboardHeight.FULL, KeyboardHeight.target(parentHeight = 2000, ime = 100, nav = 100))
        assertEquals(0, KeyboardHeight.target(parentHeight = 500, ime = 900, nav = 0))
    }

    @Test
    fun theTrackerAppliesEachHeightOnceAndKeepsTheLayoutQuietWhileAnimating() {
        // In settle mode a repeated height gives null. After onStart, layouts stay quiet, and only
        // the animation's start and end give heights until layout resumes. In per-frame mode the
        // start gives nothing and every frame gives its own height.
        val settle = KeyboardHeightTracker(perFrame = false)
        assertEquals(900, settle.onLayout(900))
        assertNull(settle.onLayout(900))
        settle.onStart()
        assertNull(settle.onLayout(500))
        assertEquals(600, settle.onAnimationStart(600))
        assertNull(settle.onProgress(frame = 700))
        assertEquals(650, settle.onEnd(650))
        assertEquals(500, settle.onLayout(500))

        val frames = KeyboardHeightTracker(perFrame = true)
        assertNull(frames.onAnimationStart(600))
        assertEquals(700, frames.onProgress(frame = 700, end = 600))
    }

    @Test
    fun memoryHoldsTheSettledKeyboardWithinTheStripAndForTheSameKeyOnly() {
        // A live height within the 64 px strip of the stored 900 returns 900, but only for the
        // same key. Once a height falls outside the strip, that opening no longer holds.
        val memory = KeyboardMemory(strip = 64)
        assertEquals(900, memory.settle("ime|1", live = 900, nav = 50))
        assertEquals(900, memory.atStart("ime|1", live = 860, nav = 50))
        assertEquals(900, memory.adjust("ime|1", live = 870, nav = 50))
        assertEquals(870, memory.adjust("ime|2", live = 870, nav = 50))
        // Once dropped, the hold is not taken up again until the next opening.
        assertEquals(880, memory.adjust("ime|1", live = 880, nav = 50))
        assertEquals(800, memory.atStart("ime|1", live = 800, nav = 50))
        assertEquals(900, memory.atStart("ime|1", live = 900, nav = 50))
        // A keyboard at the navigation bar's height leaves the stored one.
        memory.settle("ime|1", live = 50, nav = 50)
        // Settling at the navigation bar's height kept the stored 900, so 880 is held again at the
        // start.
        assertEquals(900, memory.atStart("ime|1", live = 880, nav = 50))
    }
}
