package work.mysteady.app.calendar

/**
 * The outcome of the pre-write checks.
 */
sealed interface WriteGate {
    /**
     * Only this outcome lets the write go ahead.
     */
    object Allowed : WriteGate

    object ReadonlyCalendar : WriteGate

    object NotOrganizer : WriteGate
}
