package uts.sdk.modules.pelriniaCreatAI

import android.content.Context
import android.content.Intent
import com.pelrinia.pagetest.ui.CreateFirstActivity
import io.dcloud.uts.UTSAndroid
import org.json.JSONObject

val OPEN_PAGE_REQUEST_CODE: Int = 3001

/**
 * 打开创建页面。流程返回时读取页面写入 SharedPreferences "pelrinia_apge_result" 的结果：
 * success 为 true 时调用 success，否则调用 fail，最后调用 complete。
 */
fun openPage(options: OpenPageOptions) {
	val activity = UTSAndroid.getUniActivity()!!
	val launchTime = System.currentTimeMillis()
	var onResult: ((Int, Int, Intent?) -> Unit)? = null
	onResult = fun(requestCode: Int, resultCode: Int, data: Intent?) {
		if (requestCode != OPEN_PAGE_REQUEST_CODE) {
			return
		}
		UTSAndroid.offAppActivityResult(onResult!!)
		val prefs = activity.getSharedPreferences("pelrinia_apge_result", Context.MODE_PRIVATE)
		val json = prefs.getString("activity_result", null)
		// A result written before this launch belongs to an earlier flow and is not taken; the
		// outcome is then a failure with the exit type that the returned intent carries.
		val res = if (json != null && prefs.getLong("result_timestamp", 0L) >= launchTime) {
			val obj = JSONObject(json)
			OpenPageResult(obj.optBoolean("success"), obj.optString("data", null), obj.optString("error", null), obj.optString("exitType", null))
		} else {
			OpenPageResult(false, null, "未获取到页面结果 (resultCode=" + resultCode + ")", data?.getStringExtra("exit_type"))
		}
		if (res.success) {
			options.success?.invoke(res)
		} else {
			options.fail?.invoke(res)
		}
		options.complete?.invoke(res)
	}
	UTSAndroid.onAppActivityResult(onResult)
	activity.startActivityForResult(Intent(activity, CreateFirstActivity::class.java), OPEN_PAGE_REQUEST_CODE)
}

internal fun openPageByJs(options: OpenPageOptionsJSONObject) {
	openPage(OpenPageOptions(
		fun(res) {
			val successCallback = options.success
			successCallback?.invoke(res)
		},
		fun(res) {
			val errorCallback = options.fail
			errorCallback?.invoke(res)
		},
		fun(res) {
			val completeCallback = options.complete
			completeCallback?.invoke(res)
		}
	))
}
