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
    override fun invoke(statIndex: Int): Int {
        val primary = primaryStatMethod.invoke(memoryInfo, statIndex) as Int
        val secondary = secondaryStatMethod.invoke(memoryInfo, statIndex) as Int
        return primary + secondary
    }

}
