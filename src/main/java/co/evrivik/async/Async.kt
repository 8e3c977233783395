/*
 * Runs a function on a DispatchQueue, either blocking the caller until the result is ready or
 * returning a Future that is fulfilled on the queue. The blocking path uses a Condition as a
 * one-shot latch between the queued task and the waiting thread.
 */
package co.evrivik.async

fun <T> DispatchQueue.queueAndWait(timeoutMillis: Int?, fn: () -> T): T? {
    // If the queue's handler thread is the caller's own thread, fn runs inline. Posting and then
    // waiting would block that thread on a task that only it can run. Pool backends answer null
    // and always take the queued path.
    if (this.targetsThisThread() == true) {
        return fn()
    }

    val atomicOutput = AtomicReference<T?>(null)
    val condition = Condition()
    this.queue {
        try {
            val result = fn()
            atomicOutput.set(result)
        } finally {
            condition.signalAll()
        }
    }
    // A signal sent before waitFor is not lost, because Condition keeps its flag set. With a
    // timeout of 100 ms and a task that takes 300 ms, the wait ends after 100 ms and the result is
    // null.
    return atomicOutput.get() ?: run {
        // On timeout, or when fn throws on the queue, the result is null.
        if (timeoutMillis != null) {
            condition.waitFor(timeoutMillis)
        } else {
            condition.waitFor()
        }
        atomicOutput.get()
    }
}

fun <T : Any> DispatchQueue.queueAndWait(fn: () -> T): T {
    return this.queueAndWait(null, fn) as T
}

fun <T> DispatchQueue.async(fn: () -> T): Future<T> {
    // The Future is fulfilled on the queue's thread with fn's return value.
    return Future { fulfill -> this.queue { fulfill(fn()) } }
}

@JvmName("queueAndWaitOn")
fun <T : Any> queueAndWait(queue: DispatchQueue, fn: () -> T): T = queue.queueAndWait(fn)

@JvmName("asyncOn")
fun <T> async(queue: DispatchQueue, fn: () -> T): Future<T> = queue.async(fn)
