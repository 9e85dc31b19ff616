package work.mysteady.app.widget

/**
 * Outcome of reading the device calendars.
 */
enum class DeviceCalendarState { OK, NO_PERMISSION, NONE_SELECTED, PROVIDER_FAILED }
