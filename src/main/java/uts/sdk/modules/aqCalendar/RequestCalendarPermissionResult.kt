/*
 * Carries the status that requestCalendarPermission reports: "granted" or "denied".
 */
package uts.sdk.modules.aqCalendar

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RequestCalendarPermissionResult (
    @JsonNotNull
    var status: String,
) : UTSObject()
