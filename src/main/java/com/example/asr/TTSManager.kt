/*
 * Static Java entry to one shared TtsManager. initEnvironment only stores the context, so
 * startEngine must come after it: startEngine hands that context to the engine and throws if none
 * was stored. Each startTTs replaces the previous finish callback.
 */
package com.example.asr

import android.app.Application
import android.content.Context
import uts.sdk.modules.pelriniaAsr.TtsManager

/**
 * 供原生页面静态调用的语音合成：TtsManager 的适配
 */
object TTSManager {
    private val tts = TtsManager()
    private var context: Context? = null

    @JvmStatic
    fun initEnvironment(context: Context, application: Application) {
        this.context = context
    }

    @JvmStatic
    fun startEngine() {
        tts.initEnvironment(context!!)
    }

    /** 播放 text，播放结束时运行 onFinish */
    @JvmStatic
    fun startTTs(text: String, onFinish: Runnable) {
        tts.onTTSFinishPlayAudioCallBack { onFinish.run() }
        tts.start(text)
    }

    @JvmStatic
    fun stopEngine() {
        tts.stop()
    }

    @JvmStatic
    fun clearListener() {
        tts.onTTSFinishPlayAudioCallBack {}
    }
}
