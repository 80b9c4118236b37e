package uts.sdk.modules.pelriniaAsr

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * onVolumeLevel 回调函数的参数类型
 */
open class OnVolumeLevelCallBackData (
    @JsonNotNull
    open var data: String,       // 原始音量大小字符串
) : UTSObject()
