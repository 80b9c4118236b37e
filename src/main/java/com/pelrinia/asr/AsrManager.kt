/*
 * Java-facing wrapper that creates the uts AsrManager and, in its constructor, points all seven
 * engine callbacks at one AsrCallback. Each callback passes the event's data string, and the
 * partial and final results also pass their text. The other methods delegate unchanged.
 * initEnvironment must therefore come before start, stop and setRecPath, which do nothing until an
 * engine exists.
 */
package com.pelrinia.asr

import android.app.Application
import android.content.Context
import uts.sdk.modules.pelriniaAsr.AsrManager as EngineAsrManager

/**
 * 供原生页面使用的语音识别：把 uts 模块的 AsrManager 的回调交给一个 AsrCallback
 */
class AsrManager private constructor(callback: AsrCallback) {
    private val manager = EngineAsrManager().apply {
        _onEngineStartCallBack = { callback.onEngineStart(it.data) }
        _onEngineStopCallBack = { callback.onEngineStop(it.data) }
        _onEngineErrorCallBack = { callback.onEngineError(it.data) }
        _onConnectionConnectedCallBack = { callback.onConnectionConnected(it.data) }
        _onPartialResultCallBack = { callback.onPartialResult(it.text, it.data) }
        _onFinalResultCallBack = { callback.onFinalResult(it.text, it.data) }
        _onVolumeLevelCallBack = { callback.onVolumeLevel(it.data) }
    }

    fun initEnvironment(context: Context, application: Application) = manager.initEnvironment(context)

    fun setRecPath(path: String) = manager.setRecPath(path)

    fun start() = manager.start()

    fun stop() = manager.stop()

    fun destroy() = manager.destroy()

    companion object {
        @JvmStatic
        fun create(callback: AsrCallback): AsrManager = AsrManager(callback)
    }
}
