package work.mysteady.app.widget

import java.time.LocalDate

/**
 * Pure date rules that never read the clock. A past picked day still gives a plate but no edit
 * target. Example: picked yesterday gives plate today and target null.
 */
object RailDay {

    /**
     * Day to open an edit sheet on. [picked] is the Rail Day being viewed; null when none is
     * selected. Returns it only when it lies after [today], otherwise null.
     */
    fun target(picked: LocalDate?, today: LocalDate): LocalDate? =
        if (picked != null && picked > today) picked else null

    /**
     * The rail's plate state:
     *  - null               → nothing to show (no day picked, or the picked day is today);
     *  - picked > today     → the picked future day;
     *  - picked < today     → today.
     */
    fun plate(picked: LocalDate?, today: LocalDate): LocalDate? =
        if (picked == null || picked == today) null
        else if (picked > today) picked
        else today

    /**
     * The creation path for [day]. A null day yields the bare `/new`; a concrete day yields
     * `/new?day=<date>`.
     */
    fun path(entity: String, day: LocalDate?): String =
        if (day == null) "$entity/new" else "$entity/new?day=$day"
}
