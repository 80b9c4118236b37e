package uts.sdk.modules.pelriniaCreatAI

import io.dcloud.uts.UTSObject

/**
 * 跳转配置
 */
open class OpenPageOptions(
    /**
     * 成功完成跳转的回调
     * @param result 返回的跳转结果,包含退出类型
     */
    open var success: ((result: OpenPageResult) -> Unit)? = null,

    /**
     * 发生错误时的回调
     * @param result 包含错误信息的跳转结果
     */
    open var fail: ((result: OpenPageResult) -> Unit)? = null,

    /**
     * 无论成功或失败都会执行的回调
     * 类似finally{}块,确保一定会执行的清理代码可以放在这里
     * @param result 跳转结果对象
     */
    open var complete: ((result: OpenPageResult) -> Unit)? = null
) : UTSObject()
