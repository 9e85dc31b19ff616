package work.mysteady.app.widget

import androidx.compose.ui.graphics.Color

/** The tasks widget's palette: the shared [base] colours plus the done, plate,
 * overdue and neutral roles, each with its matching "on" colour. */
data class TasksColors(
    val base: WidgetColors,
    val done: Color,
    val plate: Color,
    val onPlate: Color,
    val overdue: Color,
    val onOverdue: Color,
    val neutral: Color,
    val onNeutral: Color,
)
