// Stand-in for the uni-app runtime, which no registry serves: the JS Date built from a string.
package io.dcloud.uts

import java.time.DateTimeException
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

class Date(text: String) {
    private val time: Number = parse(text)

    // Epoch milliseconds as a Long, or NaN when the string could not be parsed.
    fun getTime(): Number = time

    private companion object {
        // The ECMAScript date-time format: YYYY[-MM[-DD]][THH:mm[:ss[.sss]][Z|+HH:mm|-HH:mm]]
        val ISO = Regex("""(\d{4})(?:-(\d{2})(?:-(\d{2}))?)?(?:T(\d{2}):(\d{2})(?::(\d{2})(?:\.(\d+))?)?(Z|[+-]\d{2}:\d{2})?)?""")

        fun parse(text: String): Number {
            val g = ISO.matchEntire(text)?.groupValues ?: return Double.NaN
            fun part(i: Int, absent: Int) = if (g[i].isEmpty()) absent else g[i].toInt()
            return try {
                val local = LocalDateTime.of(g[1].toInt(), part(2, 1), part(3, 1), part(4, 0), part(5, 0), part(6, 0),
                    (g[7] + "000").substring(0, 3).toInt() * 1_000_000)
                // A date alone is UTC; a date-time without a zone is local time.
                val zone = when {
                    g[4].isEmpty() || g[8] == "Z" -> ZoneOffset.UTC
                    g[8].isEmpty() -> ZoneId.systemDefault()
                    else -> ZoneOffset.of(g[8])
                }
                local.atZone(zone).toInstant().toEpochMilli()
            } catch (e: DateTimeException) {
                Double.NaN
            }
        }
    }
}
