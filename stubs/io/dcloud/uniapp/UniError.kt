// Stand-in for the uni-app runtime, which no registry serves: the base class of the plug-ins' errors.
package io.dcloud.uniapp

import io.dcloud.uts.UTSObject

open class UniError : UTSObject(), IUniError {
    override var errSubject: String = ""
    override var errCode: Number = 0
    override var errMsg: String = ""
}
