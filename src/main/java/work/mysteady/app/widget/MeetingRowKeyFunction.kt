/*
 * Maps a list index to its row's id hash widened to Long; the index must lie within items.
 */
package work.mysteady.app.widget

/** 予定行の安定キー（id のハッシュ）。 */
class MeetingRowKeyFunction(
    private val items: List<MeetingRow>,
) : (Int) -> Long {
    override fun invoke(index: Int): Long {
        return items[index].id.hashCode().toLong()
    }
}
