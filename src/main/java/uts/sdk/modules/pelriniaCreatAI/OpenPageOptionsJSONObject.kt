/*
 * Holds the success, fail and complete handlers as JS callbacks rather than Kotlin functions.
 */
package uts.sdk.modules.pelriniaCreatAI

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

internal open class OpenPageOptionsJSONObject : UTSJSONObject() {
	open var success: UTSCallback? = null;
	open var fail: UTSCallback? = null;
	open var complete: UTSCallback? = null;
}
