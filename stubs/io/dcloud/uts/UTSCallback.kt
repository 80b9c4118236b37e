// Stand-in for the uni-app runtime, which no registry serves: a JS function handed to a plug-in.
package io.dcloud.uts

abstract class UTSCallback {
    // The Kotlin function a plug-in keeps for this JS function, so that it is wrapped once.
    var fnJS: Any? = null

    // Calls the JS function with the given arguments.
    abstract fun invoke(vararg args: Any?): Any?
}
