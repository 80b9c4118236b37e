/*
 * Typed options for adding a calendar event. Title and both dates are required strings, while
 * location and notes are optional. All three callbacks default to null: success receives an
 * AddCalendarEventResult, fail an AddCalendarEventFail, and complete any value.
 */
package uts.sdk.modules.aqCalendar

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

@Suppress("INTERFACE_WITH_SUPERCLASS", "OVERRIDING_FINAL_MEMBER", "RETURN_TYPE_MISMATCH_ON_OVERRIDE", "CONFLICTING_OVERLOADS")
open class AddCalendarEventOptions (
    @JsonNotNull
    var title: String,
    @JsonNotNull
    var startDate: String,
    @JsonNotNull
    var endDate: String,
    var location: String? = null,
    var notes: String? = null,
    var success: ((result: AddCalendarEventResult) -> Unit)? = null,
    var fail: ((error: AddCalendarEventFail) -> Unit)? = null,
    var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()
