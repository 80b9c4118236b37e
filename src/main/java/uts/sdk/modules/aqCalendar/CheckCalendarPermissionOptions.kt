/*
 * Callback bundle for a calendar permission check; failures reuse the AddCalendarEventFail type,
 * and each callback defaults to null, so any may be omitted.
 */
package uts.sdk.modules.aqCalendar

import io.dcloud.uts.UTSObject

@Suppress("INTERFACE_WITH_SUPERCLASS", "OVERRIDING_FINAL_MEMBER", "RETURN_TYPE_MISMATCH_ON_OVERRIDE", "CONFLICTING_OVERLOADS")
open class CheckCalendarPermissionOptions (
    var success: ((result: CheckCalendarPermissionResult) -> Unit)? = null,
    var fail: ((error: AddCalendarEventFail) -> Unit)? = null,
    var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()
