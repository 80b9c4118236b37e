package uts.sdk.modules.pelriniaAsr

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * onConnectionConnected 回调函数的参数类型
 */
open class OnConnectionConnectedCallBackData (
    @JsonNotNull
    open var data: String,       // 原始消息字符串
) : UTSObject()
