/*
 * Robolectric tests that place the feed widgets and the Quick widget through Host and read back
 * their rendered texts. The two feed tests sign in before placing, so the widget draws server
 * data. The Quick test needs no session.
 */
package work.mysteady.app.widget

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.mysteady.app.Host
import work.mysteady.app.MainActivity

/** The Mixed, Everything and Quick widgets, against the API stand-in's day. */
@RunWith(RobolectricTestRunner::class)
class FeedWidgetsTest {
    private val host = Host().apply { launch() }

    @Test
    fun mixedShowsTheDaysCardsAndWhatDidNotFit() {
        host.signIn()
        val texts = host.texts(host.place("mixed", 250, 400))
        // The count line sums the day's tasks, errands and notes, and cards that do not fit become
        // a "+N more" line.
        assertTrue(texts.toString(), texts.containsAll(listOf("24 tasks · 2 errands · 3 notes", "Pick up the dry cleaning", "due today", "Home")))
        assertTrue(texts.toString(), texts.any { it.matches(Regex("\\+\\d+ more")) })
    }

    @Test
    fun everythingShowsTheMonthAndMeetingsAboveAtMostEightCards() {
        host.signIn()
        val texts = host.texts(host.place("everything", 330, 400))
        assertTrue(texts.toString(), texts.containsAll(listOf("31", "3 meetings", "24 tasks · 2 errands · 3 notes")))
        // Cards are counted by their toggle labels and due tags, so this size must show between
        // one and eight of them, and Pack the gym bag is expected not to fit.
        val cards = texts.count { it.startsWith("[Mark ") } + texts.count { it.startsWith("due ") }
        assertTrue(texts.toString(), cards in 1..8)
        assertFalse("Pack the gym bag" in texts)
    }

    @Test
    fun quickShowsFourCreateButtonsThatOpenTheApp() {
        val texts = host.texts(host.place("quick"))
        assertEquals(listOf("[New task]", "[New note]", "[New errand]", "[New event]"), texts.filter { it.startsWith("[") })
        // tap returns the launched intent, and each create button deep-links into MainActivity.
        val intent = host.tap("New errand")!!
        assertEquals("steady://errand/new", intent.dataString)
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
    }
}
