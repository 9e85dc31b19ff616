package work.mysteady.app.calendar

/** Which part of a series an edit applies to. */
enum class WriteScope { THIS, ALL }
