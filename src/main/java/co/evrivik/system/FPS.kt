/*
 * Counts frames in atomics and divides that count by the elapsed value of a newly ticked timer.
 * Once elapsed reaches interval, the ticked timer is stored, the count resets and the rate goes to
 * the consumer.
 */
package co.evrivik.system

import co.evrivik.async.AtomicInt
import co.evrivik.async.AtomicReference

class FPS(
        private val interval: Double
) {
    private val timer = AtomicReference(Timer.start())
    private val count = AtomicInt(0)

    fun tick(consumer: ((Double) -> Unit)?): Double {
        val frame = count.addAndGet(1)
        val timer = this.timer.get().tick()
        val fps = frame / timer.elapsed
        if (timer.elapsed >= interval) {
            this.timer.set(timer)
            count.set(0)
            consumer?.invoke(fps)
        }
        return fps
    }
}
