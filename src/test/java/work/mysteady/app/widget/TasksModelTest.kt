package work.mysteady.app.widget

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TasksModelTest {
    private val day = LocalDate.parse("2026-12-16")
    private val now = Instant.parse("2026-12-16T12:00:00Z")
    private fun item(id: String, status: TaskStatus = TaskStatus.TODO, order: Long = 0, version: Int = 1) =
        TaskItem(id, id, day, status, order, "", version)
    private fun snapshot(vararg tasks: TaskItem) = TasksModel.fresh(null, tasks.toList(), day, now)

    @Test
    fun aFreshListPutsDoneTasksLastAndKeepsWhatTheWidgetShowedWhileAToggleIsPending() {
        val first = snapshot(item("a", TaskStatus.DONE, 0), item("b", order = 1), item("c", order = 2))
        // Done tasks sort after open ones whatever their order, so a at order 0 lands last.
        assertEquals(listOf("b", "c", "a"), first.tasks.map { it.id })
        val (tapped, shown) = TasksModel.tap(first, "b", now)!!
        assertEquals(TaskStatus.DONE, shown)
        val refreshed = TasksModel.fresh(tapped, listOf(item("a", TaskStatus.DONE), item("b", order = 1), item("c", order = 2)), day, now.plusSeconds(1))
        assertEquals(TaskStatus.DONE, refreshed.tasks.first { it.id == "b" }.shown)
        // The stack holds the tapped row in place until the hold runs out.
        assertEquals(listOf("b", "c", "a"), refreshed.tasks.map { it.id })
        // Six seconds after the tap the hold has run out, and b joins the done tasks after a, by
        // its order.
        assertEquals(listOf("c", "a", "b"), TasksModel.arranged(refreshed.tasks, now.plusSeconds(6)).map { it.id })
    }

    @Test
    fun aSettledToggleShowsTheServersTruthAndKeepsAFailureToShow() {
        val (tapped, _) = TasksModel.tap(snapshot(item("a")), "a", now)!!
        // A settled Done takes the server's version 2 and clears the pending count.
        val done = TasksModel.settle(tapped, "a", TaskStatus.DONE, ToggleOutcome.Done(2))
        assertEquals(Triple(TaskStatus.DONE, 2, 0), done.tasks[0].let { Triple(it.shown, it.version, it.pending) })
        val failed = TasksModel.settle(tapped, "a", TaskStatus.DONE, ToggleOutcome.Failed(ToggleFailure.NETWORK))
        assertEquals(TaskStatus.TODO, failed.tasks[0].shown)
        assertEquals(TasksPlate.ToggleFailed("a", ToggleFailure.NETWORK, TaskStatus.DONE), TasksModel.plate(failed, now))
        assertEquals(null, TasksModel.settle(tapped, "a", TaskStatus.DONE, ToggleOutcome.Failed(ToggleFailure.GONE)).failure)
    }

    @Test
    fun thePlateShowsAFailureFirstThenTheMoveThenTheOverdueCount() {
        val base = snapshot(item("a")).copy(overdue = 2)
        assertEquals(TasksPlate.Overdue(2), TasksModel.plate(base, now))
        // The move plate lasts under five seconds: at 4 it shows Moved, and at 5 the overdue count
        // returns.
        val moved = TasksModel.moved(base, 2, "[]", now)
        assertEquals(TasksPlate.Moved(2), TasksModel.plate(moved, now.plusSeconds(4)))
        assertEquals(TasksPlate.Overdue(2), TasksModel.plate(moved, now.plusSeconds(5)))
        // An undo failure within the minute shows as UndoFailed. At 90 seconds the same report
        // becomes a plain Notice.
        val retry = TasksModel.undoReport(moved, UndoReport.Network, now.plusSeconds(30))
        assertEquals(TasksPlate.UndoFailed(UndoReport.Network), TasksModel.plate(retry, now.plusSeconds(30)))
        val late = TasksModel.undoReport(moved, UndoReport.Network, now.plusSeconds(90))
        assertEquals(TasksPlate.Notice(TransferState.Report(UndoReport.Network)), TasksModel.plate(late, now.plusSeconds(90)))
        // dismiss returns null when there is nothing to dismiss. Dismissing the late notice brings
        // the overdue count back.
        assertNull(TasksModel.dismiss(base))
        assertEquals(TasksPlate.Overdue(2), TasksModel.plate(TasksModel.dismiss(late), now))
    }

    @Test
    fun openingATaskClearsOnlyItsOwnConflict() {
        val conflict = snapshot(item("a")).copy(failure = TaskFailure("a", ToggleFailure.CONFLICT, TaskStatus.DONE))
        // opened returns null when nothing changes: another task's conflict, or a non-conflict
        // failure, stays.
        assertNull(TasksModel.opened(conflict, "b"))
        assertNull(TasksModel.opened(conflict, "a")!!.failure)
        assertNull(TasksModel.opened(conflict.copy(failure = TaskFailure("a", ToggleFailure.NETWORK, TaskStatus.DONE)), "a"))
    }

    @Test
    fun tagsShowTheDeadlineOrTheOverdueDateAndTheReminderInTheZone() {
        val overdue = { date: String -> "since $date" }
        val tokyo = ZoneId.of("Asia/Tokyo")
        // In Tokyo, nine hours ahead, a reminder at 21:30 UTC shows as 06:30 on the next day. A
        // task due yesterday takes the overdue text from the given formatter, a deadline today
        // drops its seconds, and a done task has no tags.
        assertEquals(
            listOf(TaskTag(TaskTag.Kind.OVERDUE, "since 15.12"), TaskTag(TaskTag.Kind.REMINDER, "17.12, 06:30")),
            TasksModel.tags(TaskStatus.TODO, day.minusDays(1), "18:00", Instant.parse("2026-12-16T21:30:00Z"), day, tokyo, overdue),
        )
        assertEquals(listOf(TaskTag(TaskTag.Kind.DEADLINE, "16.12, 18:00")), TasksModel.tags(TaskStatus.TODO, day, "18:00:00", null, day, tokyo, overdue))
        assertEquals(emptyList<TaskTag>(), TasksModel.tags(TaskStatus.DONE, day, null, null, day, tokyo, overdue))
    }

    @Test
    fun theListStateFollowsTheSessionThenTheSnapshot() {
        // No session wins even when tasks exist, and a null snapshot means LOADING.
        assertEquals(TasksListState.NO_SESSION, TasksModel.listState(false, snapshot(item("a"))))
        assertEquals(TasksListState.LOADING, TasksModel.listState(true, null))
        assertEquals(TasksListState.EMPTY, TasksModel.listState(true, snapshot()))
        assertEquals(TasksListState.READY, TasksModel.listState(true, snapshot(item("a"))))
    }
}
