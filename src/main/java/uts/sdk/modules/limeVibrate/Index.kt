/*
 * Makes the device vibrate once for a number of milliseconds, choosing the vibrator service and
 * the vibrate call by Android version; vibrateByJs only forwards to vibrate.
 */
package uts.sdk.modules.limeVibrate

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

fun vibrate(duration: Number = 150) {
	try {
		val appCtx = UTSAndroid.getAppContext() as Context
		var vibrator: Vibrator? = null

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			val vm = appCtx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
			vibrator = vm.getDefaultVibrator()
		} else {
			vibrator = appCtx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
		}

		if (vibrator != null && vibrator.hasVibrator()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Negative durations are clamped to 0, so -50 becomes 0; DEFAULT_AMPLITUDE leaves
				// the strength to the device.
				vibrator.vibrate(VibrationEffect.createOneShot(Math.max(0, duration).toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
			} else {
				@Suppress("DEPRECATION") vibrator.vibrate(Math.max(0, duration).toLong())
			}
		}
	} catch (e: Throwable) {
		// Any failure, including a failed service cast, is logged and never thrown to the caller.
		console.error("lime-vibrate 震动失败:", e)
	}
}

internal fun vibrateByJs(duration: Number = 150) {
	vibrate(duration)
}
