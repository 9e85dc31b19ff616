/*
 * Wraps tasks, errands and notes behind one feed-row interface, so a day's entries can be sorted
 * and shown together. Each variant passes through its item's id, day order and creation text, and
 * works out pinned and onboarding on its own.
 */
package work.mysteady.app.widget

/**
 * Jeden řádek feedu.
 */
sealed interface FeedEntry {

    val id: String

    /** Pořadí v rámci dne. */
    val order: Long

    val createdAt: String

    val pinned: Boolean

    val onboarding: Boolean

    data class Task(val item: TaskItem) : FeedEntry {
        override val id get() = item.id
        override val order get() = item.orderInDay
        override val createdAt get() = item.createdAt
        /**
         * A task is pinned only once its status is DONE.
         */
        override val pinned get() = item.status == TaskStatus.DONE
        override val onboarding get() = item.onboarding
    }

    data class Errand(val item: FeedErrand) : FeedEntry {
        override val id get() = item.id
        override val order get() = item.orderInDay
        override val createdAt get() = item.createdAt
        /**
         * An errand is pinned for any status other than OPEN, and errands never count as
         * onboarding.
         */
        override val pinned get() = item.status != ErrandStatus.OPEN
        override val onboarding get() = false
    }

    data class Note(val item: FeedNote) : FeedEntry {
        override val id get() = item.id
        override val order get() = item.orderInDay
        override val createdAt get() = item.createdAt
        /**
         * Notes are never pinned.
         */
        override val pinned get() = false
        override val onboarding get() = item.onboarding
    }
}
