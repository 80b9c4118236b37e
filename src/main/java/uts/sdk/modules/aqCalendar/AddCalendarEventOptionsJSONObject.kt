/*
 * JSON-object counterpart of AddCalendarEventOptions, with the same fields but callbacks held as
 * untyped UTSCallback values instead of Kotlin function types.
 */
package uts.sdk.modules.aqCalendar

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

@Suppress("INTERFACE_WITH_SUPERCLASS", "OVERRIDING_FINAL_MEMBER", "RETURN_TYPE_MISMATCH_ON_OVERRIDE", "CONFLICTING_OVERLOADS")
open class AddCalendarEventOptionsJSONObject : UTSJSONObject() {
    /**
     * Reading title, startDate or endDate before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var title: String
    lateinit var startDate: String
    lateinit var endDate: String
    var location: String? = null
    var notes: String? = null
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
