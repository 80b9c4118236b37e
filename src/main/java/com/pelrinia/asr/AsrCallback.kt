/*
 * Declares the callback contract an ASR engine uses to report start, stop, errors, connection,
 * partial and final recognition text and volume, plus a factory that builds a callback from
 * lambdas.
 */
package com.pelrinia.asr

/**
 * ASR 引擎回调接口。
 * 可直接实现或通过 [create] 工厂方法用 lambda 创建。
 */
interface AsrCallback {
    fun onEngineStart(data: String)
    fun onEngineStop(data: String)
    fun onEngineError(errMsg: String)
    fun onConnectionConnected(data: String)
    /**
     * Both result callbacks pass the recognized text separately from the accompanying data string.
     */
    fun onPartialResult(text: String, data: String)
    fun onFinalResult(text: String, data: String)
    fun onVolumeLevel(data: String)
    
    companion object {
        /**
         * 使用 lambda 创建 AsrCallback，所有回调均可选（提供默认空实现）。
         */
        @JvmStatic
        fun create(
            onEngineStart: (String) -> Unit = {},
            onEngineStop: (String) -> Unit = {},
            onEngineError: (String) -> Unit = {},
            onConnectionConnected: (String) -> Unit = {},
            onPartialResult: (String, String) -> Unit = { _, _ -> },
            onFinalResult: (String, String) -> Unit = { _, _ -> },
            onVolumeLevel: (String) -> Unit = {}
        ): AsrCallback = object : AsrCallback {
            // Each override forwards its arguments unchanged to the lambda of the same name, so an
            // omitted lambda makes that event a no-op.
            override fun onEngineStart(data: String) = onEngineStart(data)
            override fun onEngineStop(data: String) = onEngineStop(data)
            override fun onEngineError(errMsg: String) = onEngineError(errMsg)
            override fun onConnectionConnected(data: String) = onConnectionConnected(data)
            override fun onPartialResult(text: String, data: String) = onPartialResult(text, data)
            override fun onFinalResult(text: String, data: String) = onFinalResult(text, data)
            override fun onVolumeLevel(data: String) = onVolumeLevel(data)
        }
    }
}
