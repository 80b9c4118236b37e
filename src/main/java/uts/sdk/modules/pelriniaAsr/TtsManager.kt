/*
 * Drives one TTS SpeechEngine built by initEnvironment, which attaches a listener and sends the
 * init directive. start, stop and destroy send directives through a safe call, so they do nothing
 * without an engine. The listener routes each message by type to one of eight nullable callbacks.
 * Each callback is set by its onTTS setter, which replaces the earlier one. Audio data goes out as
 * the raw byte array, the seven other handled types go out as UTF-8 text, and unhandled types are
 * dropped.
 */
package uts.sdk.modules.pelriniaAsr

import android.content.Context
import com.bytedance.speech.speechengine.SpeechEngine
import io.dcloud.uts.UTSAndroid
import org.json.JSONObject

/**
 * 语音合成管理：驱动 TTS 引擎，把它的事件交给注册的回调（JSON 事件给字符串，音频数据给字节）
 */
open class TtsManager {
    private var engine: SpeechEngine? = null
    private var onStart: ((data: Any) -> Unit)? = null
    private var onStop: ((data: Any) -> Unit)? = null
    private var onError: ((data: Any) -> Unit)? = null
    private var onSentenceStart: ((data: Any) -> Unit)? = null
    private var onSentenceEnd: ((data: Any) -> Unit)? = null
    private var onResponse: ((data: Any) -> Unit)? = null
    private var onStartPlayAudio: ((data: Any) -> Unit)? = null
    private var onFinishPlayAudio: ((data: Any) -> Unit)? = null

    /**
     * Without an argument the uni-app application context is used, and the !! throws if that
     * context is null.
     */
    open fun initEnvironment(context: Context = UTSAndroid.getAppContext()!!) {
        engine = SpeechEngine(context, SpeechEngine.ENGINE_TTS).apply {
            setListener(SpeechEngine.SpeechListener { type, data, len ->
                val text = String(data, 0, len, Charsets.UTF_8)
                when (type) {
                    SpeechEngine.MESSAGE_TYPE_ENGINE_START -> onStart?.invoke(text)
                    SpeechEngine.MESSAGE_TYPE_ENGINE_STOP -> onStop?.invoke(text)
                    SpeechEngine.MESSAGE_TYPE_ENGINE_ERROR -> onError?.invoke(text)
                    SpeechEngine.MESSAGE_TYPE_TTS_SENTENCE_START -> onSentenceStart?.invoke(text)
                    SpeechEngine.MESSAGE_TYPE_TTS_SENTENCE_END -> onSentenceEnd?.invoke(text)
                    SpeechEngine.MESSAGE_TYPE_TTS_AUDIO_DATA -> onResponse?.invoke(data)
                    SpeechEngine.MESSAGE_TYPE_TTS_START_PLAYING -> onStartPlayAudio?.invoke(text)
                    SpeechEngine.MESSAGE_TYPE_TTS_FINISH_PLAYING -> onFinishPlayAudio?.invoke(text)
                }
            })
            sendDirective(SpeechEngine.DIRECTIVE_INIT_ENGINE, "")
        }
    }

    /** 合成并播放 content */
    open fun start(content: String) {
        // The text to speak travels as the start directive's data string.
        engine?.sendDirective(SpeechEngine.DIRECTIVE_START_ENGINE, content)
    }

    open fun stop() {
        engine?.sendDirective(SpeechEngine.DIRECTIVE_STOP_ENGINE, "")
    }

    open fun destroy() {
        engine?.sendDirective(SpeechEngine.DIRECTIVE_DESTROY_ENGINE, "")
        // After this, start and stop do nothing until initEnvironment runs again.
        engine = null
    }

    /** 句子事件 {"text":...} 中的文本，读不出时为空串 */
    open fun extractTextFromJson(jsonStr: String): String {
        return try {
            // Example: {"text":"你好"} gives 你好. A missing key gives an empty string, and invalid
            // JSON ends in the catch.
            JSONObject(jsonStr).optString("text")
        } catch (e: Exception) {
            ""
        }
    }

    open fun onTTSStartCallBack(callback: (data: Any) -> Unit) { onStart = callback }
    open fun onTTSStopCallBack(callback: (data: Any) -> Unit) { onStop = callback }
    open fun onTTSErrorCallBack(callback: (data: Any) -> Unit) { onError = callback }
    open fun onTTSSentenceStartCallBack(callback: (data: Any) -> Unit) { onSentenceStart = callback }
    open fun onTTSSentenceEndCallBack(callback: (data: Any) -> Unit) { onSentenceEnd = callback }
    open fun onTTSResponseCallBack(callback: (data: Any) -> Unit) { onResponse = callback }
    open fun onTTSStartPlayAudioCallBack(callback: (data: Any) -> Unit) { onStartPlayAudio = callback }
    /**
     * Passing an empty lambda detaches the finish listener, as TTSManager.clearListener does.
     */
    open fun onTTSFinishPlayAudioCallBack(callback: (data: Any) -> Unit) { onFinishPlayAudio = callback }
}
