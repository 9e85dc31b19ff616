package work.mysteady.app.calendar

/** RSVP reply for an attendee. */
enum class AttendeeReply { ACCEPTED, DECLINED, TENTATIVE, NEEDS_ACTION }
