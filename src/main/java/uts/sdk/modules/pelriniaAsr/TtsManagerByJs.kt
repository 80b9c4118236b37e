/*
 * Exposes TtsManager to the JS side: each ByJs method forwards to the inherited method of the same
 * name. Each callback registrar adapts a UTSCallback into a Kotlin (Any) -> Unit function before
 * registering it. The adapter is kept on the callback's fnJS, so passing the same callback object
 * again reuses that function.
 */
package uts.sdk.modules.pelriniaAsr

import io.dcloud.uts.UTSCallback

internal open class TtsManagerByJs : TtsManager() {
	open fun initEnvironmentByJs() {
		this.initEnvironment()
	}

	open fun startByJs(content: String) {
		this.start(content)
	}

	open fun stopByJs() {
		this.stop()
	}

	/**
	 * Returns whatever the inherited extractTextFromJson yields; no parsing is done here.
	 */
	open fun extractTextFromJsonByJs(jsonStr: String): String {
		return this.extractTextFromJson(jsonStr)
	}

	open fun onTTSStartCallBackByJs(callback: UTSCallback) {
		// Wrap the JS callback once so it can be passed on as a Kotlin function
		if (callback.fnJS == null) {
			// The lambda ends with Unit so it matches (Any) -> Unit, and data reaches the JS
			// callback unchanged.
			callback.fnJS = { data: Any -> callback.invoke(data); Unit }
		}
		this.onTTSStartCallBack(callback.fnJS as ((data: Any) -> Unit))
	}

	open fun onTTSStopCallBackByJs(callback: UTSCallback) {
		// An adapter already stored on fnJS is reused, even if it was first made while registering
		// this callback for another event.
		if (callback.fnJS == null) {
			callback.fnJS = { data: Any -> callback.invoke(data); Unit }
		}
		this.onTTSStopCallBack(callback.fnJS as ((data: Any) -> Unit))
	}

	open fun onTTSErrorCallBackByJs(callback: UTSCallback) {
		if (callback.fnJS == null) {
			callback.fnJS = { data: Any -> callback.invoke(data); Unit }
		}
		this.onTTSErrorCallBack(callback.fnJS as ((data: Any) -> Unit))
	}

	open fun onTTSSentenceStartCallBackByJs(callback: UTSCallback) {
		if (callback.fnJS == null) {
			callback.fnJS = { data: Any -> callback.invoke(data); Unit }
		}
		this.onTTSSentenceStartCallBack(callback.fnJS as ((data: Any) -> Unit))
	}

	open fun onTTSSentenceEndCallBackByJs(callback: UTSCallback) {
		if (callback.fnJS == null) {
			callback.fnJS = { data: Any -> callback.invoke(data); Unit }
		}
		this.onTTSSentenceEndCallBack(callback.fnJS as ((data: Any) -> Unit))
	}

	open fun onTTSResponseCallBackByJs(callback: UTSCallback) {
		if (callback.fnJS == null) {
			callback.fnJS = { data: Any -> callback.invoke(data); Unit }
		}
		this.onTTSResponseCallBack(callback.fnJS as ((data: Any) -> Unit))
	}

	open fun onTTSStartPlayAudioCallBackByJs(callback: UTSCallback) {
		if (callback.fnJS == null) {
			callback.fnJS = { data: Any -> callback.invoke(data); Unit }
		}
		this.onTTSStartPlayAudioCallBack(callback.fnJS as ((data: Any) -> Unit))
	}

	open fun onTTSFinishPlayAudioCallBackByJs(callback: UTSCallback) {
		if (callback.fnJS == null) {
			callback.fnJS = { data: Any -> callback.invoke(data); Unit }
		}
		this.onTTSFinishPlayAudioCallBack(callback.fnJS as ((data: Any) -> Unit))
	}

	/**
	 * Only forwards to destroy; adapters stay stored on their UTSCallback objects.
	 */
	open fun destroyByJs() {
		this.destroy()
	}
}
