/*
 * JSON-style callback holder adapted by requestCalendarPermissionByJs, where each callback is
 * optional and skipped when null.
 */
package uts.sdk.modules.aqCalendar

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class RequestCalendarPermissionOptionsJSONObject : UTSJSONObject() {
    var fail: UTSCallback? = null
    var success: UTSCallback? = null
    var complete: UTSCallback? = null
}
