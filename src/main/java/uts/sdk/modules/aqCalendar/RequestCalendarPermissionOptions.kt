/*
 * Typed callbacks for requestCalendarPermission; fail takes the add-event failure type and is
 * never invoked.
 */
package uts.sdk.modules.aqCalendar

import io.dcloud.uts.UTSObject

open class RequestCalendarPermissionOptions (
    var success: ((RequestCalendarPermissionResult) -> Unit)? = null,
    var fail: ((AddCalendarEventFail) -> Unit)? = null,
    var complete: ((Any) -> Unit)? = null,
) : UTSObject()
