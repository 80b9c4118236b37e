package uts.sdk.modules.pelriniaAsr

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * onEngineStart 回调函数的参数类型
 */
open class OnEngineStartCallBackData (
    @JsonNotNull
    open var data: String,       // 原始消息字符串
) : UTSObject()
