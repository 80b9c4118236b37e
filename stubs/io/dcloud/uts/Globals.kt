// Stand-in for the uni-app runtime, which no registry serves: the JS globals the plug-ins call
// (array literals, console, isNaN, Math).
package io.dcloud.uts

// A JS array literal.
fun <T> _uA(vararg items: T): ArrayList<T> = arrayListOf(*items)

fun isNaN(value: Number): Boolean = value.toDouble().isNaN()

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))

    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

object Math {
    // As in JS: NaN when either is NaN, else the larger of the two, keeping its type.
    fun max(a: Number, b: Number): Number =
        if (isNaN(a) || isNaN(b)) Double.NaN else if (a.toDouble() >= b.toDouble()) a else b
}
