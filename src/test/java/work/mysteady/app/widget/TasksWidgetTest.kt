/*
 * Robolectric tests of the Tasks widget through Host. They place the widget, tap its rows and
 * plates, and check both the rendered texts and the server's state read with raw requests.
 * serverTask and overdue drop everything up to the first space of host.server's reply before
 * parsing the JSON body.
 */
package work.mysteady.app.widget

import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.mysteady.app.Host

/** The Tasks widget and its actions, against the API stand-in's seeded tasks. */
@RunWith(RobolectricTestRunner::class)
class TasksWidgetTest {
    private val host = Host().apply { launch() }
    private val today = LocalDate.now(ZoneOffset.UTC)

    private fun serverTask(id: String): JSONObject {
        val tasks = JSONObject(host.server("GET", "/v1/tasks?from=$today&to=$today").substringAfter(' ')).getJSONArray("tasks")
        return (0 until tasks.length()).map { tasks.getJSONObject(it) }.first { it.getString("id") == id }
    }

    private fun overdue() = JSONObject(host.server("GET", "/v1/tasks/overdue?today=$today").substringAfter(' ')).getJSONArray("tasks").length()

    @Test
    fun listsTodaysTasksWithTheOverduePlateAndTheRowsPastTwenty() {
        host.signIn()
        val texts = host.texts(host.place("tasks", 250, 400))
        // The seeded day holds 24 tasks, and rows past twenty collapse into the "+4 more" line.
        assertTrue(texts.toString(), texts.containsAll(listOf("24 tasks", "3 overdue tasks", "Move to today", "Buy milk and bread", "+4 more")))
    }

    @Test
    fun showsTheSignInNoteAndARefusedTokenDropsTheSession() {
        val id = host.place("tasks")
        assertTrue("Sign in to Steady to see your tasks" in host.texts(id))
        // A token the server refuses clears the stored session, and the widget falls back to the
        // sign-in note.
        host.signIn(token = "someone-else")
        assertNull(SessionStore.readToken(host.app))
        assertTrue("Sign in to Steady to see your tasks" in host.texts(id))
    }

    @Test
    fun aTappedTaskIsDoneAtOnceAndOnTheServerAfterAVersionConflict() {
        host.signIn()
        host.place("tasks", 250, 400)
        // The task changed elsewhere since the widget read it: its version moved on.
        host.server("PATCH", "/v1/tasks/t-08", """{"status":"todo","version":1}""")
        host.tap("Mark Answer the landlord's email done")
        // The row now offers the reverse action, and the server holds done after the retry.
        assertTrue(host.texts(1).toString(), "[Mark Answer the landlord's email not done]" in host.texts(1))
        assertEquals("done", serverTask("t-08").getString("status"))
    }

    @Test
    fun moveToTodayMovesTheOverdueTasksAndUndoMovesThemBack() {
        host.signIn()
        val id = host.place("tasks", 250, 400)
        host.tap("Move to today")
        assertTrue(host.texts(id).toString(), "3 tasks moved to today" in host.texts(id))
        // The move empties the server's overdue list, and Undo refills it with all three.
        assertEquals(0, overdue())
        host.tap("Undo")
        assertEquals(3, overdue())
        assertTrue("3 overdue tasks" in host.texts(id))
    }

    @Test
    fun aNoticePlateIsDismissedAndAConflictPlateOpensTheTask() {
        host.signIn()
        val id = host.place("tasks", 250, 400)
        // Stopping the API makes the move fail offline, and tapping that notice dismisses it.
        host.api.stop()
        host.tap("Move to today")
        host.tap("Offline: the tasks were not moved")
        assertFalse("Offline: the tasks were not moved" in host.texts(id))

        // Writes a conflict straight into the stored snapshot, then redraws and settles so the
        // plate appears without a server round trip.
        TaskSnapshotStore(host.app).update { it!!.copy(failure = TaskFailure("t-05", ToggleFailure.CONFLICT, TaskStatus.DONE)) }
        kotlinx.coroutines.runBlocking { TasksWidget.redraw(host.app) }
        host.settle()
        val intent = host.tap("The task was changed elsewhere. Open it")!!
        assertEquals("steady://task/t-05", intent.dataString)
        // Opening the task through its deep link also clears the stored conflict.
        assertNull(TaskSnapshotStore(host.app).read()!!.failure)
    }
}
