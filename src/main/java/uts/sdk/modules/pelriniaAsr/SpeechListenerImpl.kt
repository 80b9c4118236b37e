/*
 * Receives each message the speech engine reports, decodes its bytes as UTF-8 and forwards the
 * string to the matching callback stored on the AsrManager passed in at construction. Every branch
 * logs first and then invokes the stored callback only if one is set, wrapping the string in that
 * callback's data class. Partial and final results also go through asrManager.extractTextFromJson,
 * so listeners receive both the returned text and the raw string.
 */
package uts.sdk.modules.pelriniaAsr

import com.bytedance.speech.speechengine.SpeechEngine
import io.dcloud.uts.console

/**
 * 监听器回调类
 */
class SpeechListenerImpl(private val asrManager: AsrManager) : SpeechEngine.SpeechListener {
    /**
     * len is never read; the string is built from the whole data array.
     */
    override fun onSpeechMessage(type: Int, data: ByteArray, len: Int) {
        //  根据type对不同类型的消息进行处理，data为对应的信息，len为信息长度。
        val jsonStr = String(data, Charsets.UTF_8)
        // Message types other than these seven are ignored, with no log and no callback.
        when (type) {
            // 引擎启动
            SpeechEngine.MESSAGE_TYPE_ENGINE_START -> {
                console.log("AsrManager", "Callback: 引擎启动成功: data: $jsonStr")
                asrManager._onEngineStartCallBack?.invoke(OnEngineStartCallBackData(jsonStr))
            }
            // 引擎关闭
            SpeechEngine.MESSAGE_TYPE_ENGINE_STOP -> {
                console.log("AsrManager", "Callback: 引擎关闭: data: $jsonStr")
                asrManager._onEngineStopCallBack?.invoke(OnEngineStopCallBackData(jsonStr))
                //在这里可以重置录音状态，并处理后续动作
            }
            // 引擎错误
            SpeechEngine.MESSAGE_TYPE_ENGINE_ERROR -> {
                console.error("AsrManager", "Callback: 错误信息: $jsonStr")
                asrManager._onEngineErrorCallBack?.invoke(OnEngineErrorCallBackData(jsonStr))
                //在这里可以处理异常报错，包括用户逻辑和后端返回的报错
            }
            // 部分识别结果
            SpeechEngine.MESSAGE_TYPE_PARTIAL_RESULT -> {
                var text = asrManager.extractTextFromJson(jsonStr)
                console.log("AsrManager", "Callback: ASR 当前请求的部分结果: $text")
                asrManager._onPartialResultCallBack?.invoke(OnPartialResultCallBackData(text, jsonStr))
            }
            // 最终识别结果
            SpeechEngine.MESSAGE_TYPE_FINAL_RESULT -> {
                var text = asrManager.extractTextFromJson(jsonStr)
                console.log("AsrManager", "Callback: ASR 当前请求最终结果: $text")
                asrManager._onFinalResultCallBack?.invoke(
                    OnFinalResultCallBackData(text, jsonStr)
                )
            }
            // 建连成功
            SpeechEngine.MESSAGE_TYPE_CONNECTION_CONNECTED -> {
                console.log("AsrManager", "Callback: 建连成功: data: $jsonStr")
                asrManager._onConnectionConnectedCallBack?.invoke(OnConnectionConnectedCallBackData(jsonStr))
                // 建立连接后可以开始录音，在这里可以设置按钮状态为录音中
            }
            // 录音音量
            SpeechEngine.MESSAGE_TYPE_VOLUME_LEVEL -> {
                // Only the event is logged here; the level itself reaches the callback as the
                // unparsed string.
                console.log("AsrManager", "Callback: 录音音量")
                asrManager._onVolumeLevelCallBack?.invoke(OnVolumeLevelCallBackData(jsonStr))
            }

        }
    }
}
