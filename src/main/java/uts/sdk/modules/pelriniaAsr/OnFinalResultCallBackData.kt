package uts.sdk.modules.pelriniaAsr

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * onFinalResult 回调函数的参数类型
 */
open class OnFinalResultCallBackData (
    @JsonNotNull
    open var text : String, // asr识别结果文本
    @JsonNotNull
    open var data: String,       // 原始消息字符串
) : UTSObject()
