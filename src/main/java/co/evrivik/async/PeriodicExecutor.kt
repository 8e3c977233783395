/*
 * Runs fn on one background thread, first immediately, then every intervalSeconds as whole
 * microseconds (1.5 → 1,500,000). cancel, also called on finalization, stops later runs without
 * interrupting one in progress.
 */
package co.evrivik.async

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class PeriodicExecutor(intervalSeconds: Double, fn: () -> Unit) {
    private val pool = Executors.newScheduledThreadPool(1)

    private val scheduled: ScheduledFuture<*> = pool.scheduleAtFixedRate(
            { fn() },
            0, (intervalSeconds * 1_000_000).toLong(), TimeUnit.MICROSECONDS
    )

    fun cancel() {
        scheduled.cancel(false)
        pool.shutdown()
    }

    protected fun finalize() {
        cancel()
    }
}
