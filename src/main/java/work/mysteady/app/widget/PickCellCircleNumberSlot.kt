/*
 * Holds the day-number composable as the circle Box's content; invoking it only runs number().
 */
package work.mysteady.app.widget

import androidx.compose.runtime.Composable

/** 丸どりの中の日番号 Text1個の slot。 */
internal class PickCellCircleNumberSlot(
    private val number: @Composable () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = number()
}
