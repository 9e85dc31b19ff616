package work.mysteady.app.widget

// The states a task list widget can be in.

enum class WidgetListState {
    /** The list is readable (maybe empty). */
    READY,

    /** The list is still loading. */
    LOADING,

    /** Signed out. */
    NO_SESSION,

    /** The list may not be read. */
    NO_PERMISSION,

    /** Nothing is selected to show. */
    NONE_SELECTED,

    /** The data provider failed. */
    PROVIDER_FAILED,
}
