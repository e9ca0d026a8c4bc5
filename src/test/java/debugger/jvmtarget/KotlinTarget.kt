package debugger.jvmtarget

/** A Kotlin program for JvmDebuggerTest, run with the test classpath: a Kotlin frame to stop in. */
fun main() {
    Thread.sleep(2000)
    var n = 0
    while (true) {
        n = greet("kt", n)
        Thread.sleep(150)
    }
}

fun greet(who: String, n: Int): Int {
    val next = n + 1
    return next // stop
}
