/*
 * Connects JavaScript calls to the phone's calendar provider. It checks the read or write
 * permission alias, turns call data into ids, ranges and drafts, hands the work to
 * DeviceCalendarReader or DeviceCalendarWriter, and turns the results into JSObject replies. Each
 * parsing or permission helper rejects the call itself and returns null or false, so the public
 * methods only return early. Every call ends with exactly one resolve or reject, and each
 * rejection carries a short string code from the companion object. Permission requests come back
 * through callbacks that are looked up by method name.
 */
package work.mysteady.app.calendar

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Intent
import android.provider.CalendarContract
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.util.TimeZone
import org.json.JSONObject

/**
 * These aliases tie the annotation entries to getPermissionState and requestPermissionForAlias, so
 * the strings must be the same in all three places.
 */
private const val CALENDAR = "calendar"
private const val CALENDAR_WRITE = "calendarWrite"

/**
 * Плагин календарей устройства: проверяет права, разбирает call и передаёт
 * работу в DeviceCalendarReader / DeviceCalendarWriter.
 */
@CapacitorPlugin(
    name = "SteadyCalendar",
    permissions = [
        Permission(
            alias = CALENDAR,
            strings = [Manifest.permission.READ_CALENDAR],
        ),
        // Отдельный alias для записи.
        Permission(
            alias = CALENDAR_WRITE,
            strings = [Manifest.permission.WRITE_CALENDAR],
        ),
    ],
)
class SteadyCalendarPlugin : Plugin() {
    /**
     * Both helpers are built lazily, on first use, from the plugin's context, and each is reused
     * for every later call on this plugin instance.
     */
    private val reader by lazy { DeviceCalendarReader(context) }
    private val writer by lazy { DeviceCalendarWriter(context) }

    @PluginMethod
    fun checkCalendarPermission(call: PluginCall) {
        // Reports the current read state without showing any system dialog.
        call.resolve(JSObject().put("state", stateName(getPermissionState(CALENDAR))))
    }

    @PluginMethod
    fun requestCalendarPermission(call: PluginCall) {
        // If access is already granted, the system prompt is skipped and the call resolves at once
        // with "granted".
        if (getPermissionState(CALENDAR) == PermissionState.GRANTED) {
            call.resolve(JSObject().put("state", stateName(PermissionState.GRANTED)))
            return
        }
        // The last argument must be the exact name of the @PermissionCallback method below,
        // because the callback is found by that string. Renaming the method without changing this
        // string would leave the call unanswered.
        requestPermissionForAlias(CALENDAR, call, "permissionResult")
    }

    @PermissionCallback
    private fun permissionResult(call: PluginCall) {
        // Reads the state again after the dialog closes and always resolves, so a refusal reaches
        // JavaScript as state "denied" rather than as an error.
        call.resolve(JSObject().put("state", stateName(getPermissionState(CALENDAR))))
    }

    @PluginMethod
    fun checkCalendarWritePermission(call: PluginCall) {
        call.resolve(JSObject().put("state", stateName(getPermissionState(CALENDAR_WRITE))))
    }

    @PluginMethod
    fun requestCalendarWritePermission(call: PluginCall) {
        if (getPermissionState(CALENDAR_WRITE) == PermissionState.GRANTED) {
            call.resolve(JSObject().put("state", stateName(PermissionState.GRANTED)))
            return
        }
        // Works like the read request, but the result is delivered to writePermissionResult.
        requestPermissionForAlias(CALENDAR_WRITE, call, "writePermissionResult")
    }

    @PermissionCallback
    private fun writePermissionResult(call: PluginCall) {
        call.resolve(JSObject().put("state", stateName(getPermissionState(CALENDAR_WRITE))))
    }

    @PluginMethod
    fun listDeviceCalendars(call: PluginCall) {
        // granted() has already rejected the call when it returns false.
        if (!granted(call)) return
        val out = JSArray()
        try {
            // If the provider fails partway through, the partly filled array is thrown away and
            // only the rejection is sent.
            reader.calendars().forEach { out.put(json(it)) }
        } catch (failure: DeviceCalendarReader.ProviderFailure) {
            call.reject(failure.message, CODE_PROVIDER, failure)
            return
        }
        call.resolve(JSObject().put("calendars", out))
    }

    @PluginMethod
    fun listDeviceEvents(call: PluginCall) {
        if (!granted(call)) return
        // A missing key gives -1, which the check below rejects. A range with toMs equal to fromMs
        // is allowed, for example 0 to 0. A range such as 100 to 50 is rejected.
        val from = call.data.optLong("fromMs", -1L)
        val to = call.data.optLong("toMs", -1L)
        if (from < 0 || to < from) {
            call.reject(RANGE_MESSAGE, CODE_RANGE)
            return
        }
        val out = JSArray()
        try {
            reader.instances(from, to).forEach { out.put(json(it)) }
        } catch (failure: DeviceCalendarReader.ProviderFailure) {
            call.reject(failure.message, CODE_PROVIDER, failure)
            return
        }
        call.resolve(JSObject().put("events", out))
    }

    @PluginMethod
    fun getDeviceEventDetails(call: PluginCall) {
        if (!granted(call)) return
        // eventId() rejects the call itself when the id is missing or not a number.
        val eventId = eventId(call) ?: return
        val details = try {
            reader.eventDetails(eventId)
        } catch (failure: DeviceCalendarReader.ProviderFailure) {
            call.reject(failure.message, CODE_PROVIDER, failure)
            return
        }
        // A null result from the reader means there is no event with this id, which is reported as
        // not_found rather than as a provider error.
        if (details == null) {
            call.reject(DETAILS_NOT_FOUND_MESSAGE, CODE_NOT_FOUND)
            return
        }
        val reminders = JSArray()
        details.reminders.forEach {
            // Raw reminder methods are reduced to the three strings that methodName produces.
            reminders.put(JSObject().put("minutes", it.minutes).put("method", methodName(it.methodRaw)))
        }
        val attendees = JSArray()
        // Attendee status and role are interpreted by DeviceCalendarWriteModel, so the read side
        // uses the same mapping as the write side.
        details.attendees.forEach { attendee ->
            attendees.put(
                JSObject()
                    .put("email", attendee.email)
                    .put("status", replyName(DeviceCalendarWriteModel.replyOf(attendee.statusRaw)))
                    .put("organizer", DeviceCalendarWriteModel.isOrganizer(attendee.relationshipRaw)),
            )
        }
        // Missing optional values are written as JSONObject.NULL, so each key is still present in
        // the reply with a null value. seriesEventId is sent as a string, which matches the way
        // eventId is read from calls.
        call.resolve(
            JSObject()
                .put("reminders", reminders)
                .put("visibility", if (details.visibility == EventVisibility.PRIVATE) VISIBILITY_PRIVATE else VISIBILITY_DEFAULT)
                .put("rrule", details.rrule ?: JSONObject.NULL)
                .put("seriesEventId", details.seriesEventId?.toString() ?: JSONObject.NULL)
                .put("attendees", attendees)
                .put("availabilityBusy", details.availabilityBusy ?: JSONObject.NULL)
                .put(
                    "time",
                    JSObject()
                        .put("dtStartMs", details.time.dtStartMs)
                        .put("dtEndMs", details.time.dtEndMs ?: JSONObject.NULL)
                        .put("duration", details.time.duration ?: JSONObject.NULL)
                        .put("allDay", details.time.allDay)
                        .put("timezone", details.time.timezone ?: JSONObject.NULL),
                )
                .put("instanceEdit", instanceEditName(details.instanceEdit)),
        )
    }

    /** Открывает событие в системном календаре телефона. */
    @PluginMethod
    fun openDeviceEvent(call: PluginCall) {
        // This method checks neither read nor write permission. It only builds an intent for
        // another app.
        val eventId = call.getString("eventId")?.toLongOrNull()
        if (eventId == null) {
            call.reject(EVENT_ID_MESSAGE, CODE_RANGE)
            return
        }
        val begin = call.data.optLong("beginMs", -1L)
        val end = call.data.optLong("endMs", -1L)
        // The end time is optional, but the start of the occurrence is required.
        if (begin < 0) {
            // Без начала вхождения откроется не тот день повторяющегося события.
            call.reject(BEGIN_MESSAGE, CODE_RANGE)
            return
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the plugin's
        // context and not from an Activity.
        val intent = Intent(Intent.ACTION_VIEW)
            .setData(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId))
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The end time is attached only when it is not before the start. For example, begin 1000
        // with a missing end of -1 sends the begin time alone.
        if (end >= begin) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Отсутствие приложения календаря узнаём по исключению, без resolveActivity.
            call.reject(NO_APP_MESSAGE, CODE_NO_APP)
            return
        }
        // The call resolves as soon as the intent is sent. It does not wait for the user to leave
        // the calendar app.
        call.resolve()
    }

    @PluginMethod
    fun createDeviceEvent(call: PluginCall) {
        // Only the write alias is checked here. Read permission is not required to create an
        // event.
        if (!grantedForWrite(call)) return
        val draft = draft(call) ?: return
        try {
            // The new row id is returned as a string, the same form in which later calls send
            // eventId back.
            call.resolve(JSObject().put("eventId", writer.create(draft).toString()))
        } catch (failure: DeviceCalendarWriter.WriteFailure) {
            // WriteFailure carries its own error code, so writer errors reach JavaScript with the
            // writer's code and not a fixed one.
            call.reject(failure.message, failure.code, failure)
        }
    }

    /** Меняет либо всю серию, либо одно вхождение — по переданному scope. */
    @PluginMethod
    @Throws(DeviceCalendarReader.ProviderFailure::class)
    fun updateDeviceEvent(call: PluginCall) {
        // The order is permission, then id, then scope, then draft. The first failure rejects the
        // call, and the later steps never run, so a call is never rejected twice.
        if (!grantedForWrite(call)) return
        val eventId = eventId(call) ?: return
        val scope = scope(call) ?: return
        val draft = draft(call) ?: return
        try {
            call.resolve(
                JSObject().put(
                    "eventId",
                    writer.update(eventId, scope, instanceBegin(call), draft).toString(),
                ),
            )
        } catch (failure: DeviceCalendarWriter.WriteFailure) {
            call.reject(failure.message, failure.code, failure)
        }
    }

    @PluginMethod
    fun deleteDeviceEvent(call: PluginCall) {
        if (!grantedForWrite(call)) return
        val eventId = eventId(call) ?: return
        val scope = scope(call) ?: return
        try {
            // resolve runs only after delete returns without throwing.
            writer.delete(eventId, scope, instanceBegin(call))
            call.resolve()
        } catch (failure: DeviceCalendarWriter.WriteFailure) {
            call.reject(failure.message, failure.code, failure)
        }
    }

    /** Ответ участника на приглашение — отдельное действие, не редактирование события */
    @PluginMethod
    fun setDeviceAttendeeStatus(call: PluginCall) {
        if (!grantedForWrite(call)) return
        val eventId = eventId(call) ?: return
        // Only "accepted" and "declined" can be set. Any other value, including "tentative", which
        // the details reply can contain, is rejected with the range code.
        val reply = when (call.getString("status")) {
            "accepted" -> CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED
            "declined" -> CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED
            else -> {
                call.reject(STATUS_MESSAGE, CODE_RANGE)
                return
            }
        }
        try {
            writer.setAttendeeStatus(eventId, reply)
            call.resolve()
        } catch (failure: DeviceCalendarWriter.WriteFailure) {
            call.reject(failure.message, failure.code, failure)
        }
    }

    // --- разбор call и общие строительные блоки ---

    private fun draft(call: PluginCall): DeviceEventDraft? {
        // calendarId comes in as a string. A missing value or a non-numeric one such as "abc"
        // becomes null and is rejected.
        val calendarId = call.getString("calendarId")?.toLongOrNull()
        if (calendarId == null) {
            call.reject(CALENDAR_ID_MESSAGE, CODE_RANGE)
            return null
        }
        val begin = call.data.optLong("beginMs", -1L)
        val end = call.data.optLong("endMs", -1L)
        // This uses the same range rule as listDeviceEvents, but with the keys beginMs and endMs.
        if (begin < 0 || end < begin) {
            call.reject(RANGE_MESSAGE, CODE_RANGE)
            return null
        }
        // If attendees is absent, the default empty array is used, which gives an empty list.
        val attendees = call.getArray("attendees", JSArray()).let { array ->
            val emails = ArrayList<String>()
            for (i in 0 until (array?.length() ?: 0)) {
                val email = array?.optString(i)
                if (email != null) emails.add(email)
            }
            emails
        }
        // A missing reminderMinutes key gives null, while an empty array gives an empty list, so
        // the writer can tell the two apart. Entries that are not numbers are skipped, and
        // fractions are cut off, so 10.7 becomes 10.
        val reminders = if (call.data.has("reminderMinutes")) {
            val array = call.getArray("reminderMinutes", JSArray())
            val minutes = ArrayList<Int>()
            for (i in 0 until (array?.length() ?: 0)) {
                (array?.opt(i) as? Number)?.toInt()?.let(minutes::add)
            }
            minutes
        } else {
            null
        }
        return DeviceEventDraft(
            calendarId = calendarId,
            title = call.getString("title") ?: "",
            description = call.getString("description"),
            location = call.getString("location"),
            beginMs = begin,
            endMs = end,
            allDay = call.getBoolean("allDay", false) ?: false,
            timezone = call.getString("timezone").orEmpty().ifEmpty { TimeZone.getDefault().id },
            rrule = call.getString("rrule"),
            availabilityBusy = if (call.data.has("availabilityBusy") && !call.data.isNull("availabilityBusy")) {
                call.getBoolean("availabilityBusy", true)
            } else {
                null
            },
            attendees = attendees,
            reminderMinutes = reminders,
            visibility = if (call.data.has("visibility")) {
                if (call.getString("visibility") == VISIBILITY_PRIVATE) {
                    EventVisibility.PRIVATE
                } else {
                    EventVisibility.DEFAULT
                }
            } else {
                null
            },
        )
    }

    /**
     * Callers write eventId(call) ?: return, because this helper has already rejected the call
     * when it returns null.
     */
    private fun eventId(call: PluginCall): Long? {
        val eventId = call.getString("eventId")?.toLongOrNull()
        if (eventId == null) call.reject(EVENT_ID_MESSAGE, CODE_RANGE)
        return eventId
    }

    /**
     * Only the exact strings "all" and "this" are accepted. A missing scope is rejected in the
     * same way as an unknown one.
     */
    private fun scope(call: PluginCall): WriteScope? = when (call.getString("scope")) {
        "all" -> WriteScope.ALL
        "this" -> WriteScope.THIS
        else -> {
            call.reject(SCOPE_MESSAGE, CODE_RANGE)
            null
        }
    }

    /**
     * Начало вхождения серии, к которому относится правка; без него или при
     * отрицательном значении — null.
     */
    private fun instanceBegin(call: PluginCall): Long? {
        // A missing key gives -1, so both "not sent" and a negative value become null.
        val begin = call.data.optLong("instanceBeginMs", -1L)
        return if (begin >= 0) begin else null
    }

    /**
     * Used before read operations. It rejects with the permission code, so JavaScript can tell
     * this case apart from bad input.
     */
    private fun granted(call: PluginCall): Boolean {
        if (getPermissionState(CALENDAR) == PermissionState.GRANTED) return true
        call.reject(PERMISSION_MESSAGE, CODE_PERMISSION)
        return false
    }

    /**
     * Works like granted() but checks the write alias. Write methods call only this one.
     */
    private fun grantedForWrite(call: PluginCall): Boolean {
        if (getPermissionState(CALENDAR_WRITE) == PermissionState.GRANTED) return true
        call.reject(WRITE_PERMISSION_MESSAGE, CODE_PERMISSION)
        return false
    }

    // --- сериализация в JSON для тонкого слоя ---

    private fun json(calendar: DeviceCalendar) = JSObject()
        .put("id", calendar.id)
        .put("name", calendar.name)
        .put("accountName", calendar.accountName)
        .put("accountType", calendar.accountType)
        .put("ownerAccount", calendar.ownerAccount)
        .put("color", calendar.color ?: JSObject.NULL)
        .put("visible", calendar.visible)
        .put("syncEvents", calendar.syncEvents)
        .put("accessLevel", calendar.accessLevel)

    /**
     * Nullable fields become JSON null, while ids and times are written as numbers.
     */
    private fun json(event: DeviceEventInstance) = JSObject()
        .put("instanceId", event.instanceId)
        .put("eventId", event.eventId)
        .put("calendarId", event.calendarId)
        .put("title", event.title)
        .put("location", event.location ?: JSObject.NULL)
        .put("description", event.description ?: JSObject.NULL)
        .put("beginMs", event.beginMs)
        .put("endMs", event.endMs)
        .put("allDay", event.allDay)
        .put("timezone", event.timezone ?: JSObject.NULL)
        .put("selfAttendeeStatus", event.selfAttendeeStatus ?: JSObject.NULL)
        .put("organizer", event.organizer ?: JSObject.NULL)
        .put("status", event.status)

    /**
     * METHOD_DEFAULT and METHOD_ALERT both become "alert". Any method not listed here becomes
     * "other".
     */
    private fun methodName(raw: Int): String = when (raw) {
        CalendarContract.Reminders.METHOD_DEFAULT, CalendarContract.Reminders.METHOD_ALERT -> METHOD_ALERT
        CalendarContract.Reminders.METHOD_EMAIL -> METHOD_EMAIL
        else -> METHOD_OTHER
    }

    /**
     * The when has no else branch, so adding a value to AttendeeReply stops compilation until a
     * string is given for it here.
     */
    private fun replyName(reply: AttendeeReply) = when (reply) {
        AttendeeReply.ACCEPTED -> "accepted"
        AttendeeReply.DECLINED -> "declined"
        AttendeeReply.TENTATIVE -> "tentative"
        AttendeeReply.NEEDS_ACTION -> "needs_action"
    }

    /**
     * Like replyName, this when must list every InstanceEdit value.
     */
    private fun instanceEditName(edit: InstanceEdit) = when (edit) {
        InstanceEdit.ALLOWED -> "allowed"
        InstanceEdit.NOT_SERIES -> "not_series"
        InstanceEdit.LOCAL -> "local"
        InstanceEdit.UNSYNCED -> "unsynced"
    }

    /**
     * PROMPT and any other state that is not listed fall through to "prompt".
     */
    private fun stateName(state: PermissionState) = when (state) {
        PermissionState.GRANTED -> "granted"
        PermissionState.DENIED -> "denied"
        PermissionState.PROMPT_WITH_RATIONALE -> "prompt-with-rationale"
        else -> "prompt"
    }

    /**
     * The CODE_ strings are the error codes that JavaScript receives with each rejection. The
     * message texts are shown as they are written.
     */
    private companion object {
        const val CODE_PERMISSION = "permission"
        const val CODE_RANGE = "range"
        const val CODE_PROVIDER = "provider"
        const val CODE_NOT_FOUND = "not_found"
        const val CODE_NO_APP = "noApp"

        const val VISIBILITY_DEFAULT = "default"
        const val VISIBILITY_PRIVATE = "private"

        const val METHOD_ALERT = "alert"
        const val METHOD_EMAIL = "email"
        const val METHOD_OTHER = "other"

        const val PERMISSION_MESSAGE =
            "Нет доступа к календарям телефона: разрешение не выдано."
        const val WRITE_PERMISSION_MESSAGE =
            "Нет доступа на запись в календари телефона: разрешение не выдано."
        const val RANGE_MESSAGE =
            "Диапазон не задан: нужны fromMs и toMs в миллисекундах, toMs не раньше fromMs."
        const val CALENDAR_ID_MESSAGE =
            "Не передан calendarId: неизвестно, в какой календарь писать."
        const val EVENT_ID_MESSAGE =
            "Не передан eventId события устройства."

        const val SCOPE_MESSAGE =
            "Не передан scope: у серии правится либо всё, либо одно вхождение."

        const val DETAILS_NOT_FOUND_MESSAGE =
            "События нет в календаре телефона: его стёрли в другом приложении или унёс синк."

        const val STATUS_MESSAGE =
            "Ответ на приглашение бывает только accepted или declined."

        const val NO_APP_MESSAGE =
            "На телефоне нет календаря, который открыл бы это событие."

        const val BEGIN_MESSAGE =
            "Не передан beginMs: без начала вхождения откроется не тот день повторяющегося события."
    }
}
