package work.mysteady.app.calendar

/** One device calendar. The id is stringified. */
data class DeviceCalendar(
    val id: String,
    val name: String,
    val accountName: String,
    val accountType: String,
    val ownerAccount: String,
    val color: Int?,
    val visible: Boolean,
    val syncEvents: Boolean,
    val accessLevel: Int,
)
