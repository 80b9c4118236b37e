/*
 * Error contract for calendar failures, extending the platform's IUniError and requiring a mutable
 * Number errCode.
 */
package uts.sdk.modules.aqCalendar

import io.dcloud.uniapp.IUniError

@Suppress("INTERFACE_WITH_SUPERCLASS", "OVERRIDING_FINAL_MEMBER", "RETURN_TYPE_MISMATCH_ON_OVERRIDE", "CONFLICTING_OVERLOADS")
interface AddCalendarEventFail : IUniError {
    override var errCode: Number
}
