/*
 * Sorts pauses in ascending order of the number after the last tilde in each one's handle prefix.
 */
package debugger

import java.util.Comparator

import kotlin.comparisons.compareValues
import kotlin.text.substringAfterLast
import kotlin.text.toLongOrNull

class ThreadOrderComparator : Comparator<DapPause> {
    override fun compare(a: DapPause, b: DapPause): Int {
        // A prefix whose tail is missing or not a number counts as 0.
        val left = a.handlePrefix.substringAfterLast("~").toLongOrNull() ?: 0L
        val right = b.handlePrefix.substringAfterLast("~").toLongOrNull() ?: 0L
        return compareValues(left, right)
    }
}
