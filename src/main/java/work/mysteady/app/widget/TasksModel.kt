package work.mysteady.app.widget

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

/**
 * Правила списка задач чистой функцией: день стопкой, тап и оптимистичный
 * флип, сведение результата, полоска переноса и метки над задачами. Ни часов,
 * ни сети — время приходит снаружи.
 */
object TasksModel {
    /** После этого времени ожидание подтверждения считается выпавшим. */
    val PENDING_STALE = Duration.ofMinutes(3)

    /** Как долго нажатая задача держит свое место в стопке. */
    val HOLD = Duration.ofSeconds(5)

    /** Есть ли у задачи отметка, которой сервер еще не подтвердил. */
    private fun pendingLive(task: WidgetTask, now: Instant): Boolean =
        task.pending > 0 &&
            task.pendingSince != null &&
            Duration.between(task.pendingSince, now) < PENDING_STALE

    /** Задачи дня в порядке показа: несделанные сверху, сделанные снизу. */
    fun dayStack(tasks: List<TaskItem>, day: LocalDate): List<TaskItem> {
        val sorted = sortedOfDay(tasks, day)
        // TODO сначала, DONE — снизу: вычеркнутая не маячит над живыми. Внутри
        // каждой группы — стабильный порядок бэка, чтобы строка не прыгала.
        return sorted.filter { it.status != TaskStatus.DONE } + sorted.filter { it.status == TaskStatus.DONE }
    }

    /** Задачи дня по порядку бэка — общее основание для стопки и для
     *  свежего снимка. */
    private fun sortedOfDay(tasks: List<TaskItem>, day: LocalDate): List<TaskItem> =
        tasks
            .filter { it.day == day }
            .sortedWith(
                // Порядок дня как у бэка: сначала явное положение, дальше —
                // создание, на равенстве — id.
                compareBy<TaskItem> { it.orderInDay }
                    .thenBy { it.createdAt }
                    .thenBy { it.id },
            )

    /** Задачи, которые список показывает: стопка дня минус онбординг. */
    fun visible(tasks: List<TaskItem>, day: LocalDate): List<TaskItem> =
        dayStack(tasks, day).filterNot { it.onboarding }

    /**
     * Свежие задачи поверх прошлого снимка — без потери того, что виджет уже
     * показал сам.
     *
     * Свежий ответ бэка знает про день и про статус, но не знает, что мы только
     * что нажали. Поэтому живое ожидание сохраняет показанный статус, а пока
     * удержание стопки не истекло, нажатые задачи сохраняют [WidgetTask.heldAt]
     * и [WidgetTask.slot].
     */
    fun fresh(
        previous: TaskSnapshot?,
        tasks: List<TaskItem>,
        day: LocalDate,
        now: Instant,
        overdue: Int? = null,
    ): TaskSnapshot {
        // With duplicate ids the last stored row wins.
        val prior = previous?.tasks.orEmpty().associateBy { it.id }
        // Удержание прошлой стопки еще живо? Тогда нажатые держат свои места.
        val unsettled = previous?.tasks?.let { holdActive(it, now) } ?: false
        val fresh = sortedOfDay(tasks, day)
            .filterNot { it.onboarding }
            .mapIndexed { idx, t ->
            val old = prior[t.id]
            // When the stored row has a higher version than the response, its shown, confirmed,
            // pending and held state are all kept and only the day order is taken. Equal versions
            // go to the fresh branch.
            if (old != null && old.version > t.version) {
                // Наш снимок новее ответа: статус не возвращаем, но порядок дня примем.
                old.copy(rank = idx, orderInDay = t.orderInDay, createdAt = t.createdAt)
            } else {
                // Выпавшее ожидание не держим — иначе вычеркнутая жила бы вечно.
                val pend = prior[t.id]?.takeIf { pendingLive(it, now) }
                // A stale pending state is discarded, so shown falls back to the server status.
                WidgetTask(
                    id = t.id,
                    title = t.title,
                    shown = pend?.shown ?: t.status,
                    confirmed = t.status,
                    version = t.version,
                    deadlineDate = t.deadlineDate,
                    deadlineTime = t.deadlineTime,
                    reminderAt = t.reminderAt,
                    pending = pend?.pending ?: 0,
                    pendingSince = pend?.pendingSince,
                    rank = idx,
                    // Удержанное место переживает пересборку только пока
                    // удержание живо: после — пусть лежит, где стоит.
                    heldAt = prior[t.id]?.heldAt?.takeIf { unsettled },
                    slot = prior[t.id]?.slot?.takeIf { unsettled } ?: 0,
                    orderInDay = t.orderInDay,
                    createdAt = t.createdAt,
                )
            }
        }
        // Просроченная отметка переживает пересборку как опоздавшая, только пока
        // задача есть в свежей стопке и бэк еще не подтвердил желаемый статус.
        val failure = previous?.failure
            ?.takeIf { it.reason == ToggleFailure.EXPIRED }
            ?.takeIf { f ->
                val task = fresh.find { it.id == f.taskId }
                // The failure is dropped once the server already holds the wanted status. There is
                // nothing late left to report.
                task != null && task.confirmed != f.wanted
            }
            ?.copy(reason = ToggleFailure.LATE)
        // Only a successful transfer survives a rebuild, and only while undo still accepts it.
        // Failed and Report states are dropped.
        val carry = (previous?.transfer as? TransferState.Done)
            ?.takeIf { TaskUndo.accepts(it, now) }
        return TaskSnapshot(
            day = day,
            fetchedAt = now,
            tasks = arranged(fresh, now),
            failure = failure,
            overdue = overdue ?: previous?.overdue ?: 0,
            transfer = carry,
        )
    }

    /** Когда истечет удержание стопки: по [WidgetTask.heldAt] последнего тапа.
     *  `null`, пока никто не трогал. */
    private fun holdEnd(tasks: List<WidgetTask>): Instant? =
        tasks.mapNotNull { it.heldAt }.maxOrNull()?.plus(HOLD)

    /** Держит ли еще стопка свой прежний вид: раскладку фонового ответа по
     *  местам принимаем только по истечении удержания. */
    internal fun holdActive(tasks: List<WidgetTask>, now: Instant): Boolean =
        holdEnd(tasks)?.let { until ->
            now < until && now >= until.minus(HOLD)
        } ?: false

    /** Через сколько стопка примет свежий ответ сервера; `null`, когда она и
     *  так свободна. */
    fun releaseIn(tasks: List<WidgetTask>, now: Instant): Duration? =
        holdEnd(tasks)?.let { until ->
            if (now < until && now >= until.minus(HOLD)) Duration.between(now, until) else null
        }

    /** Видна ли еще лента переноса без повтора отмены. */
    private fun offerVisible(done: TransferState.Done, now: Instant): Boolean =
        now >= done.at && now < done.at.plus(HOLD)

    /**
     * Через сколько виджет надо перерисовать: когда закроется лента переноса
     * или отпустит удержание стопки — что раньше. `null` — незачем.
     */
    fun redrawIn(snapshot: TaskSnapshot, now: Instant): Duration? {
        // Конец ленты — по тем же условиям, по которым она показывается.
        val offerEnd = (snapshot.transfer as? TransferState.Done)?.let { done ->
            if (done.retry != null) {
                // With a retry pending, the plate lives until the undo window closes, not for
                // HOLD.
                if (TaskUndo.accepts(done, now)) done.at.plus(TaskUndo.WINDOW) else null
            } else if (offerVisible(done, now)) {
                done.at.plus(HOLD)
            } else {
                null
            }
        }
        // Null when neither the transfer plate nor the hold needs a future redraw.
        return listOfNotNull(offerEnd?.let { Duration.between(now, it) }, releaseIn(snapshot.tasks, now))
            .minOrNull()
    }

    /**
     * Порядок строк на экране. Свободные задачи идут по рангу, сделанные — вниз.
     * Пока удержание живо, нажатые ([WidgetTask.heldAt]) вставляются обратно на
     * свои места ([WidgetTask.slot]), чтобы строка не уехала из-под пальца.
     */
    fun arranged(tasks: List<WidgetTask>, now: Instant): List<WidgetTask> {
        // The hold counts only for now in [last heldAt, last heldAt + HOLD). A clock that moved
        // back before the last tap also ends it, so rows never stay pinned.
        val held = if (holdActive(tasks, now)) {
            tasks.filter { it.heldAt != null }
        } else {
            emptyList()
        }
        val free = tasks.filter { task -> task !in held }
            .sortedWith(compareBy<WidgetTask> { it.shown == TaskStatus.DONE }.thenBy { it.rank })
        val body = free.toMutableList()
        // По возрастанию места, чтобы каждая вставка ложилась на свое; место за
        // пределами списка прижимается к краю.
        for (task in held.sortedBy { it.slot }) {
            // Inserting in ascending slot order lets earlier inserts shift later ones. Example:
            // two free rows with held slots 0 and 5 give an insert at 0 (size 3), then slot 5
            // clamped to 3, the end.
            body.add(task.slot.coerceIn(0, body.size), task)
        }
        return body
    }

    /**
     * Тап: строка переворачивается сразу, сервер потом скажет свое.
     *
     * Возвращает снимок и новый статус; `null`, если такой строки нет. [slot] —
     * место, которое нажатая держит на время удержания; по умолчанию — ее
     * текущее место в показанной стопке.
     */
    fun tap(snapshot: TaskSnapshot, id: String, now: Instant, slot: Int? = null): Pair<TaskSnapshot, TaskStatus>? {
        // Тап берет то, что нарисовано, а не статус из свежего ответа.
        val rows = arranged(snapshot.tasks, now)
        // The index is the on-screen position, so the default slot keeps the row where the finger
        // was.
        val index = rows.indexOfFirst { it.id == id }
        if (index < 0) return null
        val current = rows[index]
        val flipped = current.shown.flipped()
        // Живое ожидание копит нажатия, выпавшее начинается заново.
        val pending = (if (pendingLive(current, now)) current.pending + 1 else 1)
        // Measured on the stored rows before this tap. If the hold already ran out, older held
        // rows are released below, and only the tapped row holds a slot.
        val heldNow = holdActive(snapshot.tasks, now)
        val moved = rows.map { item ->
            when {
                item.id == id -> item.copy(
                    shown = flipped,
                    pending = pending,
                    pendingSince = now,
                    heldAt = now,
                    slot = slot ?: index,
                )
                // Удержание уже кончилось — прежние нажатые отпускают место.
                !heldNow && item.heldAt != null -> item.copy(heldAt = null, slot = 0)
                else -> item
            }
        }
        // Any failure, including a conflict on another task, is cleared by a tap.
        return snapshot.copy(
            tasks = moved,
            failure = null,
            // Нажатие снимает ошибку и сообщения, а ленту переноса оставляет.
            transfer = snapshot.transfer as? TransferState.Done,
        ) to flipped
    }

    /**
     * Убрать ошибку и сообщение о переносе; ленту удачного переноса оставить.
     * `null`, если убирать нечего.
     */
    private fun clearMessages(snapshot: TaskSnapshot): TaskSnapshot? {
        // A successful transfer is never counted as a message, so dismissing keeps the strip.
        val transfer = snapshot.transfer.takeIf { it != null && it !is TransferState.Done }
        // Null means the snapshot would be unchanged.
        return if (snapshot.failure != null || transfer != null) {
            snapshot.copy(failure = null, transfer = if (transfer != null) null else snapshot.transfer)
        } else {
            null
        }
    }

    /** Перед новым переносом снять прежние сообщения. */
    fun beginTransfer(snapshot: TaskSnapshot): TaskSnapshot? = clearMessages(snapshot)

    /**
     * Открыли задачу: конфликт по ней больше не нужно показывать. `null`, если
     * конфликта по этой задаче нет.
     */
    fun opened(snapshot: TaskSnapshot, taskId: String): TaskSnapshot? {
        val conflicted = snapshot.failure
            ?.takeIf { it.reason == ToggleFailure.CONFLICT && it.taskId == taskId }
        // Only a conflict on this same task is cleared; other failures stay.
        return conflicted?.let { snapshot.copy(failure = null) }
    }

    /** Плашка над списком: ошибка отметки, перенос или просрочка — в этом порядке. */
    fun plate(snapshot: TaskSnapshot?, now: Instant): TasksPlate? {
        if (snapshot == null) return null
        // Reasons whose plate flag is false are kept in the snapshot but never shown here.
        val failure = snapshot.failure?.takeIf { it.reason.plate }
        if (failure != null) {
            return TasksPlate.ToggleFailed(failure.taskId, failure.reason, failure.wanted)
        }
        // A Done transfer whose window has closed falls through to the overdue count.
        when (val transfer = snapshot.transfer) {
            is TransferState.Done -> if (transfer.retry != null) {
                if (TaskUndo.accepts(transfer, now)) return TasksPlate.UndoFailed(transfer.retry)
            } else if (offerVisible(transfer, now)) {
                return TasksPlate.Moved(transfer.count)
            }
            is TransferState.Failed, is TransferState.Report -> return TasksPlate.Notice(transfer)
            null -> {}
        }
        if (snapshot.overdue > 0) return TasksPlate.Overdue(snapshot.overdue)
        return null
    }

    /** Закрыть сообщение: ошибку и сообщение о переносе. */
    fun dismiss(snapshot: TaskSnapshot): TaskSnapshot? = clearMessages(snapshot)

    /** Перенос удался: показать ленту с числом перенесенных задач. */
    fun moved(snapshot: TaskSnapshot, count: Int, movesJson: String, now: Instant): TaskSnapshot =
        snapshot.copy(transfer = TransferState.Done(count, movesJson, now))

    /** Перенос не удался. */
    fun transferFailed(snapshot: TaskSnapshot, reason: TransferFailure): TaskSnapshot =
        snapshot.copy(transfer = TransferState.Failed(reason))

    /** Перенос отменен: ленту убрать. */
    fun undone(snapshot: TaskSnapshot): TaskSnapshot =
        snapshot.copy(transfer = null)

    /**
     * Итог попытки отменить перенос. Сбой сети или отказ, пока окно отмены еще
     * открыто, остаются на ленте для повтора; все прочее — отдельным сообщением.
     */
    fun undoReport(snapshot: TaskSnapshot, report: UndoReport, now: Instant): TaskSnapshot {
        val done = snapshot.transfer as? TransferState.Done
        // Only network failures and refusals become a retry on the plate, and only while the undo
        // window is open. Anything else replaces the Done state with a report.
        return if ((report is UndoReport.Network || report is UndoReport.Refused) &&
            done != null &&
            TaskUndo.accepts(done, now)
        ) {
            snapshot.copy(transfer = done.copy(retry = report))
        } else {
            snapshot.copy(transfer = TransferState.Report(report))
        }
    }

    /**
     * Привести строку к правде сервера. [outcome] — итог прямого запроса.
     */
    fun settle(
        snapshot: TaskSnapshot,
        id: String,
        wanted: TaskStatus,
        outcome: ToggleOutcome,
    ): TaskSnapshot {
        // An unknown id changes nothing and records no failure.
        if (snapshot.tasks.none { it.id == id }) return snapshot

        val updated = snapshot.tasks.map { t ->
            if (t.id != id) return@map t
            // Clamped so a late response after the pending count was reset never drives it
            // negative.
            val pending = (t.pending - 1).coerceAtLeast(0)
            val next = when (outcome) {
                is ToggleOutcome.Done -> t.copy(
                    confirmed = wanted,
                    version = outcome.version ?: t.version,
                )
                // Без подтверждения подтвержденный статус не меняем.
                is ToggleOutcome.Failed, ToggleOutcome.NoSession -> t
            }
            next.copy(
                // Последний ответ в полете показывает правду сервера; пока ждем
                // другие — показанное не трогаем.
                shown = if (pending == 0) next.confirmed else t.shown,
                pending = pending,
                pendingSince = if (pending == 0) null else t.pendingSince,
            )
        }

        // Ошибку запоминаем, если ее надо показать или она просрочена.
        val failure = (outcome as? ToggleOutcome.Failed)?.takeIf { it.reason.plate || it.reason == ToggleFailure.EXPIRED }
            ?.let { TaskFailure(id, it.reason, wanted) }
            ?: snapshot.failure

        return snapshot.copy(tasks = updated, failure = failure)
    }

    fun listState(
        hasSession: Boolean,
        snapshot: TaskSnapshot?,
    ): TasksListState = when {
        // The session check comes first, so a stale snapshot is not shown after sign-out.
        !hasSession -> TasksListState.NO_SESSION
        snapshot == null -> TasksListState.LOADING
        // Onboarding tasks never reach the snapshot, so a day holding only them counts as empty.
        snapshot.tasks.isEmpty() -> TasksListState.EMPTY
        else -> TasksListState.READY
    }

    /** Сколько задач еще не сделано по показанному статусу. */
    fun remaining(snapshot: TaskSnapshot): Int =
        snapshot.tasks.count { it.shown == TaskStatus.TODO }

    /**
     * Метки над задачей: дедлайн или просрочка и напоминание. У сделанной
     * задачи меток нет.
     *
     * [overdue] оформляет подпись просрочки по короткой дате.
     */
    fun tags(
        status: TaskStatus,
        deadlineDate: LocalDate?,
        deadlineTime: String?,
        reminderAt: Instant?,
        today: LocalDate,
        zone: ZoneId,
        overdue: (String) -> String,
    ): List<TaskTag> {
        // A done task shows neither a deadline nor a reminder.
        if (status == TaskStatus.DONE) return emptyList()
        val out = ArrayList<TaskTag>(2)
        deadlineDate?.let { d ->
            out += if (d < today) {
                TaskTag(TaskTag.Kind.OVERDUE, overdue(shortDate(d)))
            } else if (deadlineTime != null) {
                TaskTag(TaskTag.Kind.DEADLINE, shortDateTime(d, deadlineTime))
            } else {
                TaskTag(TaskTag.Kind.DEADLINE, shortDate(d))
            }
        }
        if (reminderAt != null) {
            // The reminder's date and time are taken in the given zone. An instant at 21:30 UTC in
            // a +03:00 zone shows 00:30 with the next day's date.
            val zoned = reminderAt.atZone(zone)
            val t = String.format(
                Locale.ROOT,
                "%02d:%02d",
                zoned.hour,
                zoned.minute,
            )
            out += TaskTag(TaskTag.Kind.REMINDER, shortDateTime(zoned.toLocalDate(), t))
        }
        return out
    }

    // «23.07» — день и месяц, без года.
    private fun shortDate(d: LocalDate): String = String.format(Locale.ROOT, "%02d.%02d", d.dayOfMonth, d.monthValue)

    /**
     * take(5) drops the seconds: "18:30:00" becomes "18:30".
     */
    private fun shortDateTime(d: LocalDate, t: String): String = "${shortDate(d)}, ${t.take(5)}"
}
