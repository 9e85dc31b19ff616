package work.mysteady.app.widget

/**
 * Stable item ids for the task rows, derived from each task's id.
 */
internal class TasksItemKey(private val items: List<WidgetTask>) : (Int) -> Long {
    /**
     * The key depends only on the task id, so rows keep ids across reordering.
     */
    override fun invoke(index: Int): Long = items[index].id.hashCode().toLong()
}
