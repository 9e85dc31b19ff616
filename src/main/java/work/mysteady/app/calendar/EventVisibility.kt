package work.mysteady.app.calendar

/**
 * Device-event privacy.
 *
 * - [DEFAULT] → default visibility
 * - [PRIVATE] → private visibility
 */
enum class EventVisibility { DEFAULT, PRIVATE }
