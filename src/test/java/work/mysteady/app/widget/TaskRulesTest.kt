/*
 * Unit tests of the task actions, each fed scripted server replies through a lambda so no network
 * is used. TaskToggle changes a status, TaskTransfer moves overdue tasks to today and TaskUndo
 * judges an undo. TaskSnapshotStore's parsers turn a status code and a JSON body into the reply
 * types these rules consume.
 */
package work.mysteady.app.widget

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TaskRulesTest {
    private val now = Instant.parse("2026-12-16T12:00:00Z")

    @Test
    fun aToggleRetriesOneConflictWithItsVersionAndNoMore() {
        val sent = ArrayList<Int>()
        val replies = ArrayDeque(listOf(PatchReply.Conflict(TaskStatus.TODO, 4), PatchReply.Ok(5)))
        // The first PATCH sends version 3 and gets a conflict carrying version 4. The retry sends
        // 4, so exactly two versions are recorded.
        assertEquals(ToggleOutcome.Done(5), TaskToggle.run(TaskStatus.DONE, 3) { sent += it; replies.removeFirst() })
        assertEquals(listOf(3, 4), sent)

        val twice = ArrayDeque(listOf(PatchReply.Conflict(TaskStatus.TODO, 4), PatchReply.Conflict(TaskStatus.TODO, 5)))
        // A second conflict fails as CONFLICT, and so does a conflict without status or version. A
        // conflict whose server status already equals the wanted DONE counts as done at the
        // server's version 7.
        assertEquals(ToggleOutcome.Failed(ToggleFailure.CONFLICT), TaskToggle.run(TaskStatus.DONE, 3) { twice.removeFirst() })
        assertEquals(ToggleOutcome.Failed(ToggleFailure.CONFLICT), TaskToggle.run(TaskStatus.DONE, 3) { PatchReply.Conflict(null, null) })
        assertEquals(ToggleOutcome.Done(7), TaskToggle.run(TaskStatus.DONE, 3) { PatchReply.Conflict(TaskStatus.DONE, 7) })
        assertEquals(ToggleOutcome.Failed(ToggleFailure.GONE), TaskToggle.run(TaskStatus.DONE, 3) { PatchReply.NotFound })
        assertEquals(ToggleOutcome.NoSession, TaskToggle.run(TaskStatus.DONE, 3) { PatchReply.Unauthorized })
    }

    @Test
    fun aTapOlderThanAMinuteHasExpired() {
        // The limit is inclusive: 60 seconds is still live and 61 has expired. A missing tap time
        // never expires.
        assertFalse(TaskToggle.expired(now.minusSeconds(60), now))
        assertTrue(TaskToggle.expired(now.minusSeconds(61), now))
        assertFalse(TaskToggle.expired(null, now))
    }

    @Test
    fun aTransferSendsAtMostTwoHundredIdsAndAnEmptyResultIsNoError() {
        var posted = emptyList<String>()
        val ids = (1..250).map { "t$it" }
        // Of 250 overdue ids, only 200 are posted. An empty overdue list ends as Empty without
        // posting, and so does a reply that moved zero tasks.
        assertEquals(TransferOutcome.Moved(200, "[]"), TaskTransfer.run({ OverdueReply.Ok(ids) }) { posted = it; TransferReply.Ok(200, "[]") })
        assertEquals(200, posted.size)
        assertEquals(TransferOutcome.Empty, TaskTransfer.run({ OverdueReply.Ok(emptyList()) }) { error("not posted") })
        assertEquals(TransferOutcome.Empty, TaskTransfer.run({ OverdueReply.Ok(ids) }) { TransferReply.Ok(0, "[]") })
        assertEquals(TransferOutcome.NoSession, TaskTransfer.run({ OverdueReply.Ok(ids) }) { TransferReply.Unauthorized })
        assertEquals(TransferOutcome.Failed(TransferFailure.NETWORK), TaskTransfer.run({ OverdueReply.Unavailable }) { error("not posted") })
    }

    @Test
    fun anUndoIsAcceptedWithinTheMinuteAndItsReplyBecomesAReport() {
        val done = TransferState.Done(3, "[]", now)
        // The undo window runs from the move's instant to 60 seconds after it, inclusive. A time
        // before the move is refused.
        assertTrue(TaskUndo.accepts(done, now.plusSeconds(60)))
        assertFalse(TaskUndo.accepts(done, now.plusSeconds(61)))
        assertFalse(TaskUndo.accepts(done, now.minusSeconds(1)))
        assertEquals(UndoOutcome.AllBack, TaskUndo.outcome(UndoReply.Ok(3, 0)))
        // The total is moved plus skipped, so Ok(2, 1) reads as two of three back.
        assertEquals(UndoOutcome.Report(UndoReport.Partial(2, 3)), TaskUndo.outcome(UndoReply.Ok(2, 1)))
        assertEquals(UndoOutcome.Report(UndoReport.None), TaskUndo.outcome(UndoReply.Ok(0, 3)))
        assertEquals(UndoOutcome.NoSession, TaskUndo.outcome(UndoReply.Unauthorized))
    }

    @Test
    fun theServersRepliesAreReadAsTheirOutcomes() {
        assertEquals(PatchReply.Conflict(TaskStatus.DONE, 4), TaskSnapshotStore.parsePatch(409, """{"task":{"status":"done","version":4}}"""))
        // A 200 with an unparsable body still counts as Ok without a version. An overdue entry
        // lacking an id is dropped, while a body with no tasks array is Refused.
        assertEquals(PatchReply.Ok(null), TaskSnapshotStore.parsePatch(200, "not json"))
        assertEquals(OverdueReply.Ok(listOf("a")), TaskSnapshotStore.parseOverdue(200, """{"tasks":[{"id":"a"},{"title":"no id"}]}"""))
        assertEquals(OverdueReply.Refused, TaskSnapshotStore.parseOverdue(200, """{}"""))
        assertEquals(TransferReply.Ok(1, """[{"id":"a"}]"""), TaskSnapshotStore.parseTransferReply(200, """{"moves":[{"id":"a"}]}"""))
        assertEquals(UndoReply.Ok(1, 2), TaskSnapshotStore.parseUndo(200, """{"tasks":["a"],"skipped":["b","c"]}"""))
        assertEquals(UndoReply.Unauthorized, TaskSnapshotStore.parseUndo(401, null))
    }
}
