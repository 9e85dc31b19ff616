package work.mysteady.app.widget

import java.time.Duration
import java.time.LocalDate

/**
 * Data pro widget za jeden den: stav, zápisy, úkoly, talíř a zbývající zadržení.
 */
class FeedDay(

    /** Den, pro který to platí. */
    val day: LocalDate,

    /** V jakém stavu je widget. */
    val state: MixedWidget.State,

    /** Zápisy dne. */
    val entries: List<FeedEntry>,

    /** Úkoly podle klíče. */
    val tasks: Map<String, WidgetTask>,

    val plate: TasksPlate?,

    /** Zbývající zadržení, pokud nějaké je. */
    val releaseIn: Duration?
)
