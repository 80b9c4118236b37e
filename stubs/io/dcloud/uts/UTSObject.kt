// Stand-in for the uni-app runtime, which no registry serves: the base class of the plug-ins' typed objects.
package io.dcloud.uts

open class UTSObject {
    // Shown as {name: value, ...} from its getters, the way the runtime's console shows an object.
    override fun toString(): String = javaClass.methods
        .filter { it.name.startsWith("get") && it.parameterCount == 0 && it.name != "getClass" }
        .sortedBy { it.name }
        .joinToString(", ", "{", "}") { m -> m.name.substring(3).replaceFirstChar { it.lowercase() } + ": " + runCatching { m.invoke(this) }.getOrNull() }
}
