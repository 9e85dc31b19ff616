package work.mysteady.app.widget

/** Whether a meetings widget shows another day than its own. */
class MeetingsPick(val otherDay: Boolean)
