package work.mysteady.app.widget

/** The tasks widget's four content branches. */
enum class TasksListState { NO_SESSION, LOADING, EMPTY, READY }
