/*
 * Turns raw, nullable calendar-provider row values into DeviceCalendar and DeviceEventInstance
 * models, returning null for rows that cannot be used. Both functions are independent and
 * stateless: calendar trims the account texts and fills in defaults, while instance drops deleted,
 * canceled or malformed rows and reduces the numeric status to one of two names.
 */
package work.mysteady.app.calendar

// Pure mapping helpers from raw provider row values to models.
object DeviceCalendarModel {
    // Raw event status values.
    const val STATUS_TENTATIVE = 0
    const val STATUS_CONFIRMED = 1
    const val STATUS_CANCELED = 2
    /**
     * Only these two names are produced; any status other than 0, including null, maps to
     * confirmed.
     */
    const val STATUS_NAME_CONFIRMED = "confirmed"
    const val STATUS_NAME_TENTATIVE = "tentative"

    /** Null ⇒ unusable calendar. */
    fun calendar(
        id: Long?,
        displayName: String?,
        accountName: String?,
        accountType: String?,
        ownerAccount: String?,
        color: Int?,
        visible: Int?,
        syncEvents: Int?,
        accessLevel: Int?,
    ): DeviceCalendar? {
        if (id == null) return null
        val account = accountName?.trim().orEmpty()
        // A blank or missing display name falls back to the trimmed account name, so "  " with "
        // me@x " gives "me@x"; if both are blank the name is empty.
        val name = displayName?.trim().orEmpty().ifEmpty { account }
        // Missing visible or sync flags count as enabled, and only exactly 1 is true; a missing
        // access level becomes 0.
        return DeviceCalendar(
            id = id.toString(),
            name = name,
            accountName = account,
            accountType = accountType?.trim().orEmpty(),
            ownerAccount = ownerAccount?.trim().orEmpty(),
            color = color,
            visible = (visible ?: 1) == 1,
            syncEvents = (syncEvents ?: 1) == 1,
            accessLevel = accessLevel ?: 0,
        )
    }

    /**
     * Null ⇒ skipped (deleted/canceled/unusable). Ids stringified; blank optional texts become null.
     */
    fun instance(
        instanceId: Long?,
        eventId: Long?,
        calendarId: Long?,
        title: String?,
        location: String?,
        description: String?,
        beginMs: Long?,
        endMs: Long?,
        allDay: Int?,
        timezone: String?,
        selfAttendeeStatus: Int?,
        organizer: String?,
        status: Int?,
        deleted: Int?,
    ): DeviceEventInstance? {
        // This runs before the null checks, so a deleted or canceled row is skipped even when its
        // other fields are complete.
        if (deleted == 1 || status == STATUS_CANCELED) return null
        if (instanceId == null || eventId == null || calendarId == null || beginMs == null || endMs == null) return null
        // Zero-length instances, where end equals begin, are kept.
        if (endMs < beginMs) return null
        // A missing title becomes an empty string, never null.
        return DeviceEventInstance(
            instanceId = instanceId.toString(),
            eventId = eventId.toString(),
            calendarId = calendarId.toString(),
            title = title?.trim().orEmpty(),
            location = location?.trim()?.ifEmpty { null },
            description = description?.trim()?.ifEmpty { null },
            beginMs = beginMs,
            endMs = endMs,
            allDay = allDay == 1,
            timezone = timezone?.trim()?.ifEmpty { null },
            selfAttendeeStatus = selfAttendeeStatus,
            organizer = organizer?.trim()?.ifEmpty { null },
            status = if (status == STATUS_TENTATIVE) STATUS_NAME_TENTATIVE else STATUS_NAME_CONFIRMED,
        )
    }
}
