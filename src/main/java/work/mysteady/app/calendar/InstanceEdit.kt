package work.mysteady.app.calendar

/**
 * Whether one instance of a native event may be edited. Only the first case is editable.
 */
enum class InstanceEdit { ALLOWED, NOT_SERIES, LOCAL, UNSYNCED }
