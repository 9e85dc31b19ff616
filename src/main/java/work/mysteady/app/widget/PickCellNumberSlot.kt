/*
 * Holds a day-number composable as slot content; invoking it only runs number() and adds no
 * layout.
 */
package work.mysteady.app.widget

import androidx.compose.runtime.Composable

/** 日番号 Text1個の slot。 */
internal class PickCellNumberSlot(
    private val number: @Composable () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = number()
}
