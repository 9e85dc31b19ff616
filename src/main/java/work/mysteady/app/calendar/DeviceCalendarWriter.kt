/*
 * Creates, edits and deletes events in the phone's calendar through the Android calendar content
 * provider, and turns every provider failure into a WriteFailure carrying a CODE_* string. Each
 * editing method first loads the event row (eventOf) and its calendar (calendarOf), passes them to
 * DeviceCalendarWriteModel for a permission gate, then writes the Events row and, after it, the
 * Attendees and Reminders rows keyed by that event's id. An edit or delete of a single occurrence
 * goes through the provider's exception URI, while a row that is already a series exception is
 * changed in place. The lazily built reader only loads saved attendees, reminders and the parent
 * series.
 */
package work.mysteady.app.calendar

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract

import androidx.core.content.ContextCompat

/**
 * Запись событий в календарь телефона через [CalendarContract]. Черновик
 * превращается в строку провайдера через [DeviceCalendarWriteModel]. Снаружи
 * кидается только [WriteFailure] с одним из кодов `CODE_*`.
 */
class DeviceCalendarWriter(context: Context) {
  /**
   * The application context is kept instead of the one passed in, and every query, insert, update
   * and delete goes through its contentResolver.
   */
  private val context: Context = context.applicationContext
  /**
   * Built on first use, so create() never constructs it: only replaceAttendees, replaceReminders
   * and the exception branch of update call the reader.
   */
  private val reader: DeviceCalendarReader by lazy { DeviceCalendarReader(context) }

  /** Есть ли разрешение на запись в календарь. */
  fun granted(): Boolean =
      ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) ==
          PackageManager.PERMISSION_GRANTED

  /** Создаёт событие и возвращает его id. */
  fun create(draft: DeviceEventDraft): Long {
    // A new event has no organizer yet, so only the calendar's access level is checked here and
    // the checkGate organizer test is skipped.
    val source = calendarOf(draft.calendarId)
    if (!DeviceCalendarWriteModel.writable(source.accessLevel)) {
      throw WriteFailure(CODE_READONLY, READONLY_MESSAGE)
    }

    // The draft is mapped once, and values(row) then sets the full Events column set from it.
    val row = DeviceCalendarWriteModel.row(draft)
    // parseId reads the new row id from the returned URI.
    val id = ContentUris.parseId(insertRow(CalendarContract.Events.CONTENT_URI, values(row), WRITE_MESSAGE))

    // Attendees and reminders need the new event id, so they are inserted after the event; if one
    // of them fails, the event row stays written and the failure carries ATTENDEES_MESSAGE or
    // REMINDER_MESSAGE.
    putAttendees(id, draft.attendees)
    // A null reminder list is treated as no reminders, unlike update, where null means leave
    // reminders unchanged.
    putReminders(id, draft.reminderMinutes.orEmpty())
    return id
  }

  /** Правка существующего события. */
  fun update(eventId: Long, scope: WriteScope, instanceBeginMs: Long?, draft: DeviceEventDraft): Long {
    // eventOf throws CODE_NOT_FOUND for a missing row, and checkGate runs before any branch writes
    // anything.
    val event = eventOf(eventId)
    checkGate(event)

    val row = DeviceCalendarWriteModel.row(draft)

    // For one occurrence of a series, a new exception row is inserted under the series id at
    // CONTENT_EXCEPTION_URI; instanceBeginMs names the occurrence it replaces.
    if (scope == WriteScope.THIS) {
      if (instanceBeginMs == null) {
        throw WriteFailure(CODE_RANGE, INSTANCE_MESSAGE)
      }
      // Any result other than ALLOWED rejects the edit with CODE_INSTANCE before anything is
      // written.
      if (DeviceCalendarWriteModel.instanceEdit(event.rrule, event.syncId, event.accountType) !=
          InstanceEdit.ALLOWED) {
        throw WriteFailure(CODE_INSTANCE, INSTANCE_UNSUPPORTED_MESSAGE)
      }
      val exception = contentValues(DeviceCalendarWriteModel.exceptionColumns(row, instanceBeginMs))
      val exceptionUri =
          insertRow(
              ContentUris.withAppendedId(CalendarContract.Events.CONTENT_EXCEPTION_URI, eventId),
              exception,
              WRITE_MESSAGE)
      // Состав и напоминания пишутся уже на созданное исключение.
      val nativeId = ContentUris.parseId(exceptionUri)
      // The method then returns this new exception id rather than eventId, so a caller editing one
      // occurrence gets a different id back.
      replaceAttendees(nativeId, draft.attendees)
      replaceReminders(nativeId, draft.reminderMinutes)
      return nativeId
    }

    // A non-null originalId means the row is itself an exception of a series; here the parent
    // series is also loaded through the reader for the model's decision.
    if (event.originalId != null) {
      // Событие само является исключением серии: правим его, только если
      // модель это разрешает и черновик не задаёт правило повтора.
      val edit =
          DeviceCalendarWriteModel.instanceEditOf(
              event.rrule, event.syncId, event.accountType, event.originalId, reader.series(event.originalId))
      // Even when the model allows the edit, a draft that would give the exception its own
      // recurrence rule is refused.
      if (edit != InstanceEdit.ALLOWED || row.rrule != null) {
        throw WriteFailure(CODE_INSTANCE, INSTANCE_UNSUPPORTED_MESSAGE)
      }
      val changed =
          try {
            // Only the columns chosen by exceptionEditColumns are written, not the full set from
            // values(row).
            context.contentResolver.update(
                eventUri(eventId), contentValues(DeviceCalendarWriteModel.exceptionEditColumns(row)), null, null)
          } catch (e: Exception) {
            throw WriteFailure(CODE_WRITE, WRITE_MESSAGE, e)
          }
      // Zero updated rows means the event disappeared between eventOf and this update.
      if (changed == 0) {
        throw WriteFailure(CODE_NOT_FOUND, NOT_FOUND_MESSAGE)
      }
      replaceAttendees(eventId, draft.attendees)
      replaceReminders(eventId, draft.reminderMinutes)
      return eventId
    }

    // A plain event or a whole series: the full column set overwrites the row, RRULE included, so
    // a draft without a rule turns a series into a single event.
    val changed =
        try {
          context.contentResolver.update(eventUri(eventId), values(row), null, null)
        } catch (e: Exception) {
          throw WriteFailure(CODE_WRITE, WRITE_MESSAGE, e)
        }
    if (changed == 0) {
      throw WriteFailure(CODE_NOT_FOUND, NOT_FOUND_MESSAGE)
    }

    replaceAttendees(eventId, draft.attendees)
    replaceReminders(eventId, draft.reminderMinutes)
    return eventId
  }

  /** Удаление события. */
  fun delete(eventId: Long, scope: WriteScope, instanceBeginMs: Long?) {
    val event = eventOf(eventId)
    checkGate(event)

    // Cancelling one occurrence inserts an exception row that has only the original start time and
    // a cancelled status.
    if (scope == WriteScope.THIS) {
      if (instanceBeginMs == null) {
        throw WriteFailure(CODE_RANGE, INSTANCE_MESSAGE)
      }
      if (DeviceCalendarWriteModel.instanceEdit(event.rrule, event.syncId, event.accountType) !=
          InstanceEdit.ALLOWED) {
        throw WriteFailure(CODE_INSTANCE, INSTANCE_UNSUPPORTED_MESSAGE)
      }
      val exception = ContentValues()
      exception.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, instanceBeginMs)
      exception.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED)
      // WriteFailure is caught and rethrown first so that the failure for a null insert result is
      // not wrapped a second time by the generic catch below.
      try {
        if (context.contentResolver.insert(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_EXCEPTION_URI, eventId),
                exception) ==
            null) {
          throw WriteFailure(CODE_WRITE, WRITE_MESSAGE)
        }
      } catch (failure: WriteFailure) {
        throw failure
      } catch (e: Exception) {
        throw WriteFailure(CODE_WRITE, WRITE_MESSAGE, e)
      }
      return
    }

    if (event.originalId != null) {
      // Строку исключения серии не удаляем, а помечаем отменённой.
      val cancelled =
          try {
            context.contentResolver.update(
                eventUri(eventId),
                ContentValues().apply {
                  put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED)
                },
                null,
                null)
          } catch (e: Exception) {
            throw WriteFailure(CODE_WRITE, WRITE_MESSAGE, e)
          }
      // Zero updated rows means the exception row no longer exists.
      if (cancelled == 0) {
        throw WriteFailure(CODE_NOT_FOUND, NOT_FOUND_MESSAGE)
      }
      return
    }

    val deleted =
        try {
          // Deletes the whole event or series; its attendee and reminder rows are not deleted by
          // this code.
          context.contentResolver.delete(eventUri(eventId), null, null)
        } catch (e: Exception) {
          throw WriteFailure(CODE_WRITE, WRITE_MESSAGE, e)
        }
    if (deleted == 0) {
      throw WriteFailure(CODE_NOT_FOUND, NOT_FOUND_MESSAGE)
    }
  }

  /** Ответ на приглашение от имени владельца календаря. */
  fun setAttendeeStatus(eventId: Long, status: Int) {
    // No checkGate here: answering an invitation needs only the calendar's owner address, which
    // calendarOf trims and sets to "" when it is null.
    val account = calendarOf(eventOf(eventId).calendarId).ownerAccount
    if (account.isEmpty()) {
      // Без своего адреса нельзя знать, какая строка состава наша.
      throw WriteFailure(CODE_NOT_FOUND, OWNER_MESSAGE)
    }

    val row = ContentValues()
    row.put(CalendarContract.Attendees.ATTENDEE_STATUS, status)
    val changed =
        try {
          // The status value is written unchecked into the one attendee row whose email equals the
          // owner address exactly; zero matches raise CODE_NOT_FOUND with ATTENDEE_MESSAGE.
          context.contentResolver.update(
              CalendarContract.Attendees.CONTENT_URI,
              row,
              "${CalendarContract.Attendees.EVENT_ID} = ? AND " +
                  "${CalendarContract.Attendees.ATTENDEE_EMAIL} = ?",
              arrayOf(eventId.toString(), account))
        } catch (e: Exception) {
          throw WriteFailure(CODE_WRITE, WRITE_MESSAGE, e)
        }
    if (changed == 0) {
      throw WriteFailure(CODE_NOT_FOUND, ATTENDEE_MESSAGE)
    }
  }

  /**
   * Maps the model's verdict to a failure; Allowed returns, and both refusals throw before any
   * write.
   */
  private fun checkGate(event: EventRef) {
    val source = calendarOf(event.calendarId)
    when (DeviceCalendarWriteModel.gate(
        source.accessLevel, event.organizer, source.ownerAccount, event.guestsCanModify)) {
      WriteGate.Allowed -> return
      WriteGate.ReadonlyCalendar -> throw WriteFailure(CODE_READONLY, READONLY_MESSAGE)
      WriteGate.NotOrganizer -> throw WriteFailure(CODE_NOT_ORGANIZER, NOT_ORGANIZER_MESSAGE)
    }
  }

  /**
   * Loads only the fields that the gates and the series rules need.
   */
  private fun eventOf(eventId: Long): EventRef {
    val cursor =
        try {
          context.contentResolver.query(
              eventUri(eventId),
              arrayOf(
                  CalendarContract.Events.CALENDAR_ID,
                  CalendarContract.Events.ORGANIZER,
                  CalendarContract.Events.GUESTS_CAN_MODIFY,
                  CalendarContract.Events.RRULE,
                  CalendarContract.Events._SYNC_ID,
                  CalendarContract.Events.ORIGINAL_ID,
                  CalendarContract.Events.ACCOUNT_TYPE),
              null,
              null,
              null)
        } catch (e: Exception) {
          throw WriteFailure(CODE_WRITE, WRITE_MESSAGE, e)
        }
        ?: throw WriteFailure(CODE_WRITE, WRITE_MESSAGE)

    cursor.use { found ->
      if (!found.moveToFirst()) {
        throw WriteFailure(CODE_NOT_FOUND, NOT_FOUND_MESSAGE)
      }
      // Cursor indexes follow the projection order, so accountType reads 6 and originalId reads 5;
      // a NULL calendar id becomes 0L, and calendarOf then looks it up as calendar 0.
      return EventRef(
          calendarId = if (found.isNull(0)) 0L else found.getLong(0),
          organizer = if (found.isNull(1)) null else found.getString(1),
          guestsCanModify = if (found.isNull(2)) null else found.getInt(2),
          rrule = if (found.isNull(3)) null else found.getString(3),
          syncId = if (found.isNull(4)) null else found.getString(4),
          accountType = if (found.isNull(6)) null else found.getString(6),
          originalId = if (found.isNull(5)) null else found.getLong(5))
    }
  }

  /**
   * A thrown query and a null cursor both give CODE_WRITE, while a missing row gives
   * CODE_NOT_FOUND with CALENDAR_MESSAGE.
   */
  private fun calendarOf(calendarId: Long): CalendarRef {
    val cursor =
        try {
          context.contentResolver.query(
              ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calendarId),
              arrayOf(
                  CalendarContract.Calendars.OWNER_ACCOUNT, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL),
              null,
              null,
              null)
        } catch (e: Exception) {
          throw WriteFailure(CODE_WRITE, WRITE_MESSAGE, e)
        }
        ?: throw WriteFailure(CODE_WRITE, WRITE_MESSAGE)

    cursor.use { found ->
      if (!found.moveToFirst()) {
        throw WriteFailure(CODE_NOT_FOUND, CALENDAR_MESSAGE)
      }
      // A NULL access level becomes 0 and is handed to the model's writable and gate checks as is.
      return CalendarRef(
          ownerAccount = if (found.isNull(0)) "" else found.getString(0).trim(),
          accessLevel = if (found.isNull(1)) 0 else found.getInt(1))
    }
  }

  private fun eventUri(eventId: Long): Uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)

  /** Переводит пары колонка/значение в [ContentValues]. */
  private fun contentValues(columns: Map<String, Any?>): ContentValues =
      ContentValues().apply {
        // Long, Int and String values keep their types, and null clears the column; any other type
        // is stored as text, so a Boolean true becomes "true", not 1.
        for ((column, value) in columns) {
          when (value) {
            null -> putNull(column)
            is Long -> put(column, value)
            is Int -> put(column, value)
            is String -> put(column, value)
            // Прочие типы пишем строкой.
            else -> put(column, value.toString())
          }
        }
      }

  /**
   * The columns from CALENDAR_ID to RRULE are always put, so on update they overwrite what is
   * stored.
   */
  private fun values(row: DeviceEventRow): ContentValues =
      ContentValues().apply {
        put(CalendarContract.Events.CALENDAR_ID, row.calendarId)
        put(CalendarContract.Events.TITLE, row.title)
        put(CalendarContract.Events.DESCRIPTION, row.description)
        put(CalendarContract.Events.EVENT_LOCATION, row.location)
        put(CalendarContract.Events.DTSTART, row.dtStart)
        put(CalendarContract.Events.DTEND, row.dtEnd)
        put(CalendarContract.Events.DURATION, row.duration)
        put(CalendarContract.Events.ALL_DAY, if (row.allDay) 1 else 0)
        put(CalendarContract.Events.EVENT_TIMEZONE, row.timezone)
        put(CalendarContract.Events.RRULE, row.rrule)

        // Availability is written only when the row has a value, so an update with null leaves the
        // stored value alone.
        row.availabilityBusy?.let { busy ->
          put(
              CalendarContract.Events.AVAILABILITY,
              if (busy) CalendarContract.Events.AVAILABILITY_BUSY else CalendarContract.Events.AVAILABILITY_FREE)
        }

        // Отмечаем, что у события есть данные о составе участников.
        put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1)

        // The access level is written only when the model maps the visibility to a level.
        DeviceCalendarWriteModel.accessLevel(row.visibility)?.let { level ->
          put(CalendarContract.Events.ACCESS_LEVEL, level)
        }
      }

  /**
   * Addresses are first passed through the model, then each is inserted as a required attendee
   * with invited status; a failed insert stops the loop and keeps the rows already added.
   */
  private fun putAttendees(eventId: Long, raw: List<String>) {
    for (email in DeviceCalendarWriteModel.attendees(raw)) {
      val row = ContentValues()
      row.put(CalendarContract.Attendees.EVENT_ID, eventId)
      row.put(CalendarContract.Attendees.ATTENDEE_EMAIL, email)
      row.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE)
      row.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_REQUIRED)
      row.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_INVITED)
      insertRow(CalendarContract.Attendees.CONTENT_URI, row, ATTENDEES_MESSAGE)
    }
  }

  /**
   * Every reminder made from the draft uses the alert method.
   */
  private fun putReminders(eventId: Long, minutes: List<Int>) {
    writeReminders(
        eventId,
        DeviceCalendarWriteModel.reminders(minutes).map { value ->
          DeviceReminder(minutes = value, methodRaw = CalendarContract.Reminders.METHOD_ALERT)
        })
  }

  /**
   * Shared by create and replace: each reminder becomes one row with its own minutes and method,
   * inserted one at a time.
   */
  private fun writeReminders(eventId: Long, reminders: List<DeviceReminder>) {
    for (reminder in reminders) {
      val row = ContentValues()
      row.put(CalendarContract.Reminders.EVENT_ID, eventId)
      row.put(CalendarContract.Reminders.MINUTES, reminder.minutes)
      row.put(CalendarContract.Reminders.METHOD, reminder.methodRaw)
      insertRow(CalendarContract.Reminders.CONTENT_URI, row, REMINDER_MESSAGE)
    }
  }

  /** Inserts [row] at [uri]; a thrown exception or a null URI from insert fails the write with [message]. */
  private fun insertRow(uri: Uri, row: ContentValues, message: String): Uri {
    val inserted =
        try {
          context.contentResolver.insert(uri, row)
        } catch (e: Exception) {
          throw WriteFailure(CODE_WRITE, message, e)
        }
    // A null URI from insert counts as a refused write, just like a thrown exception.
    return inserted ?: throw WriteFailure(CODE_WRITE, message)
  }

  /**
   * Only the differences are written: rows removed from the list are deleted by their attendee row
   * id, and new addresses go through putAttendees.
   */
  private fun replaceAttendees(eventId: Long, raw: List<String>) {
    // Сверяем сохранённый состав с новым: лишних удаляем, недостающих добавляем.
    val saved =
        try {
          reader.attendees(eventId)
        } catch (failure: DeviceCalendarReader.ProviderFailure) {
          throw WriteFailure(CODE_WRITE, ATTENDEES_MESSAGE, failure)
        }

    val plan = DeviceCalendarWriteModel.attendeeChange(saved, raw)
    for (attendeeId in plan.removeIds) {
      try {
        context.contentResolver.delete(
            ContentUris.withAppendedId(CalendarContract.Attendees.CONTENT_URI, attendeeId), null, null)
      } catch (e: Exception) {
        throw WriteFailure(CODE_WRITE, ATTENDEES_MESSAGE, e)
      }
    }
    putAttendees(eventId, plan.add)
  }

  /**
   * After a non-null plan, every reminder of the event is deleted and then the plan is written, so
   * a failed insert leaves the event with only some of its reminders.
   */
  private fun replaceReminders(eventId: Long, minutes: List<Int>?) {
    // Сохранённые напоминания читаются только по запросу модели; план null —
    // напоминания не трогаем.
    val plan = DeviceCalendarWriteModel.reminderPlan(minutes) {
      // This block runs only if reminderPlan calls it, and a reader failure is turned into
      // CODE_WRITE with REMINDER_MESSAGE.
      try {
        reader.reminders(eventId)
      } catch (failure: DeviceCalendarReader.ProviderFailure) {
        throw WriteFailure(CODE_WRITE, REMINDER_MESSAGE, failure)
      }
    }
    if (plan == null) {
      return
    }

    try {
      context.contentResolver.delete(
          CalendarContract.Reminders.CONTENT_URI,
          "${CalendarContract.Reminders.EVENT_ID} = ?",
          arrayOf(eventId.toString()))
    } catch (e: Exception) {
      throw WriteFailure(CODE_WRITE, REMINDER_MESSAGE, e)
    }
    writeReminders(eventId, plan)
  }

  /**
   * Nullable fields mirror nullable provider columns; only calendarId gets a fallback value.
   */
  private data class EventRef(
      val calendarId: Long,
      val organizer: String?,
      val guestsCanModify: Int?,
      val rrule: String?,
      val syncId: String?,
      val accountType: String?,
      val originalId: Long?
  )

  /**
   * ownerAccount is never null, and "" means the calendar has no owner address.
   */
  private data class CalendarRef(val ownerAccount: String, val accessLevel: Int)

  /**
   * The only exception type this class throws on purpose; the cause, when present, is the provider
   * or reader exception.
   */
  class WriteFailure(
      /** Машинный код отказа, один из `CODE_*`. */
      val code: String,
      message: String,
      cause: Throwable? = null
  ) : Exception(message, cause)

  /**
   * CODE_* values are machine-readable failure codes, and the *_MESSAGE values are the matching
   * human-readable texts.
   */
  companion object {
    const val ATTENDEES_MESSAGE = "Событие записано, а состав участников календарь не принял."
    const val ATTENDEE_MESSAGE = "В этом событии нет приглашения на ваш адрес."
    const val CALENDAR_MESSAGE = "Календаря телефона больше нет: его отключили в учётке."
    const val CODE_INSTANCE = "instance_unsupported"
    const val CODE_NOT_FOUND = "not_found"
    const val CODE_NOT_ORGANIZER = "not_organizer"
    const val CODE_RANGE = "range"
    const val CODE_READONLY = "readonly_calendar"
    const val CODE_WRITE = "write_failed"
    const val INSTANCE_MESSAGE =
        "Не передан instanceBeginMs: без начала вхождения провайдеру нечего заменять."
    const val INSTANCE_UNSUPPORTED_MESSAGE =
        "У этой серии нет _sync_id: исключение спрятало бы остальные вхождения. Измените всю серию."
    const val NOT_FOUND_MESSAGE = "События уже нет в календаре телефона."
    const val NOT_ORGANIZER_MESSAGE = "Событие создал другой человек, и править его гостям он не разрешил."
    const val OWNER_MESSAGE = "У календаря телефона нет учётки, от имени которой отвечать."
    const val READONLY_MESSAGE = "В этот календарь телефона писать нельзя: учётка отдала его только на чтение."
    const val REMINDER_MESSAGE = "Событие записано, а напоминание календарь не принял."
    const val WRITE_MESSAGE = "Календарь телефона не принял запись: системное хранилище отказало."
  }
}
