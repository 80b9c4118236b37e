// Stand-in for the uni-app runtime, which no registry serves: the JS Map, built from [key, value] pairs.
package io.dcloud.uts

class Map<K, V>(entries: List<List<Any?>>) {
    private val map = LinkedHashMap<K, V>()

    init {
        @Suppress("UNCHECKED_CAST")
        for (entry in entries) map[entry[0] as K] = entry[1] as V
    }

    fun get(key: K): V? = map[key]
}
