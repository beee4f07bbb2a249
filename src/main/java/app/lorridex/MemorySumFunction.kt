package app.lorridex

import android.os.Debug
import java.lang.reflect.Method

/**
 * Sums the values that two reflective [Debug.MemoryInfo] getters return for the same argument.
 */
class MemorySumFunction(
    val primaryStatMethod: Method,
    val memoryInfo: Debug.MemoryInfo,
    val secondaryStatMethod: Method,
) : (Int) -> Int {

    /**
     * Both getters must return Int or the cast throws. For example, 3 and 4 give 7, and a sum past
     * Int.MAX_VALUE wraps silently.
     */
    override fun invoke(flag: Int): Int {
        val primary = primaryStatMethod.invoke(memoryInfo, flag) as Int
        val secondry = secondaryStatMethod.invoke(memoryInfo, flag) as Int
        return primary + secondry
    }

}
