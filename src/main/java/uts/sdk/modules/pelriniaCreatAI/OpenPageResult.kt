/*
 * Carries a page-open outcome: a success flag marked non-null, plus optional data, error and exit
 * type.
 */
package uts.sdk.modules.pelriniaCreatAI

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OpenPageResult(
	@JsonNotNull open var success: Boolean = false,
	open var data: String? = null,
	open var error: String? = null,
	open var exitType: String? = null
) : UTSObject()
