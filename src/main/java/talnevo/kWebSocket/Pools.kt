/*
 * Shared coroutine contexts on fixed thread pools of 4, 8, 4 and 2 threads, one for each kind of
 * work.
 */
package talnevo.kWebSocket

import kotlinx.coroutines.experimental.newFixedThreadPoolContext

object Pools {
    val readingPool = newFixedThreadPoolContext(4, "ReadingPool")
    val processPool = newFixedThreadPoolContext(8, "ProcessPool")
    val outputPool = newFixedThreadPoolContext(4, "OutputPool")
    val watchersPool = newFixedThreadPoolContext(2, "Watchers")
}
