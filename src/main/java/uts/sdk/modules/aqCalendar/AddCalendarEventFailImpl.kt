/*
 * Concrete calendar failure built from a single error code: construction tags it with
 * UniErrorSubject, stores the code, and looks up its message in AddCalendarEventErrors.
 */
package uts.sdk.modules.aqCalendar

import io.dcloud.uniapp.UniError

@Suppress("INTERFACE_WITH_SUPERCLASS", "OVERRIDING_FINAL_MEMBER", "RETURN_TYPE_MISMATCH_ON_OVERRIDE", "CONFLICTING_OVERLOADS")
open class AddCalendarEventFailImpl (
    errCode: Number
): UniError(), AddCalendarEventFail {
    /**
     * lateinit because the value is only assigned in init, after the UniError() superclass
     * constructor has run.
     */
    override lateinit var errCode: Number

    init {
        this.errSubject = UniErrorSubject
        this.errCode = errCode
        // Codes missing from AddCalendarEventErrors get an empty message, never null.
        this.errMsg = AddCalendarEventErrors.get(errCode) ?: ""
    }

}
