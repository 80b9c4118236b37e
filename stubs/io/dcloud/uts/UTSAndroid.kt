// Stand-in for the uni-app runtime, which no registry serves: the Android side of the host that
// loads the plug-ins. The host sets the current activity and forwards its activity results.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent

object UTSAndroid {
    private var uniActivity: Activity? = null
    private val activityResultCallbacks = ArrayList<(requestCode: Int, resultCode: Int, data: Intent?) -> Unit>()

    fun getUniActivity(): Activity? = uniActivity

    fun getAppContext(): Context? = uniActivity?.applicationContext

    fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        activityResultCallbacks.add(callback)
    }

    fun offAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        activityResultCallbacks.remove(callback)
    }

    // Host side: the activity the plug-ins run in.
    @JvmStatic
    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    // Host side: called from the uni activity's onActivityResult.
    @JvmStatic
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (callback in activityResultCallbacks.toList()) callback(requestCode, resultCode, data)
    }
}
