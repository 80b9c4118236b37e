/*
 * Holds one ASR SpeechEngine, created in initEnvironment with a SpeechListenerImpl. The listener
 * receives this manager and so reaches its callback properties and extractTextFromJson. Callers
 * assign the callbacks. The engine methods use a safe call, so they do nothing before
 * initEnvironment or after destroy.
 */
package uts.sdk.modules.pelriniaAsr

import android.content.Context
import com.bytedance.speech.speechengine.SpeechEngine
import org.json.JSONObject

/**
 * 语音识别管理：驱动 ASR 引擎，引擎消息经 SpeechListenerImpl 交给下面的回调
 */
open class AsrManager {
    open var _onEngineStartCallBack: ((data: OnEngineStartCallBackData) -> Unit)? = null
    open var _onEngineStopCallBack: ((data: OnEngineStopCallBackData) -> Unit)? = null
    open var _onEngineErrorCallBack: ((data: OnEngineErrorCallBackData) -> Unit)? = null
    open var _onPartialResultCallBack: ((data: OnPartialResultCallBackData) -> Unit)? = null
    open var _onFinalResultCallBack: ((data: OnFinalResultCallBackData) -> Unit)? = null
    open var _onConnectionConnectedCallBack: ((data: OnConnectionConnectedCallBackData) -> Unit)? = null
    open var _onVolumeLevelCallBack: ((data: OnVolumeLevelCallBackData) -> Unit)? = null

    private var engine: SpeechEngine? = null

    open fun initEnvironment(context: Context) {
        engine = SpeechEngine(context, SpeechEngine.ENGINE_ASR).apply {
            setListener(SpeechListenerImpl(this@AsrManager))
            sendDirective(SpeechEngine.DIRECTIVE_INIT_ENGINE, "")
        }
    }

    /** 录音文件保存目录，之后每次识别结束时写入 */
    open fun setRecPath(path: String) {
        engine?.setOptionString(SpeechEngine.KEY_REC_PATH, path)
    }

    open fun start() {
        engine?.sendDirective(SpeechEngine.DIRECTIVE_START_ENGINE, "")
    }

    open fun stop() {
        engine?.sendDirective(SpeechEngine.DIRECTIVE_STOP_ENGINE, "")
    }

    open fun destroy() {
        engine?.sendDirective(SpeechEngine.DIRECTIVE_DESTROY_ENGINE, "")
        // Dropping the reference turns later calls into no-ops until initEnvironment builds a new
        // engine.
        engine = null
    }

    /** 识别结果 {"result":[{"text":...}]} 中的文本，读不出时为空串 */
    open fun extractTextFromJson(jsonStr: String): String {
        return try {
            // Example: {"result":[{"text":"hi"}]} gives hi. An empty or missing result array gives
            // an empty string, and invalid JSON ends in the catch.
            JSONObject(jsonStr).optJSONArray("result")?.optJSONObject(0)?.optString("text") ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
