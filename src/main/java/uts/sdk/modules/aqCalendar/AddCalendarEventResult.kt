/*
 * Result handed to the success callback; success defaults to false, and eventId stays null unless
 * it is set.
 */
package uts.sdk.modules.aqCalendar

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

@Suppress("INTERFACE_WITH_SUPERCLASS", "OVERRIDING_FINAL_MEMBER", "RETURN_TYPE_MISMATCH_ON_OVERRIDE", "CONFLICTING_OVERLOADS")
open class AddCalendarEventResult (
    @JsonNotNull
    var success: Boolean = false,
    var eventId: String? = null,
) : UTSObject()
