/*
 * Permission-check result carrying one required status string; this type does not restrict which
 * values it holds.
 */
package uts.sdk.modules.aqCalendar

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

@Suppress("INTERFACE_WITH_SUPERCLASS", "OVERRIDING_FINAL_MEMBER", "RETURN_TYPE_MISMATCH_ON_OVERRIDE", "CONFLICTING_OVERLOADS")
open class CheckCalendarPermissionResult (
    @JsonNotNull
    var status: String,
) : UTSObject()
