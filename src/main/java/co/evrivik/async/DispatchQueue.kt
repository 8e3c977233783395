/*
 * Gives one queue interface over several execution backends: an Android Handler, a ForkJoinPool,
 * an Executor, or a plain function. Callers submit work with queue and ask targetsThisThread
 * before blocking on a result. Handler-backed queues run tasks one at a time on their looper
 * thread, while pool-backed ones may run tasks concurrently. The companion object provides the
 * shared main and global queues and a view of the caller's own looper.
 */
package co.evrivik.async

import android.os.Handler
import android.os.Looper
import co.evrivik.logging.LogLevel
import co.evrivik.logging.Logger
import java.util.concurrent.ForkJoinPool

class DispatchQueue(private val backend: DispatchQueueBackend, val name: String) {
    /**
     * Gives the queue its own new HandlerThread with the same name, so tasks run serially on that
     * thread.
     */
    constructor(name: String) : this(HandlerRef(createHandlerThread(name)), name)

    /**
     * The when covers every subclass of the sealed backend. Only the Handler branch catches, logs
     * and rethrows errors from submitting the task.
     */
    fun queue(fn: () -> Unit) {
        this.backend.let {
            when (it) {
                is HandlerRef -> {
                    try {
                        it.ref.post {
                            fn()
                        }
                    } catch (e: Exception) {
                        Logger.log(
                            level = LogLevel.Error,
                            message = "Error launching function ${fn} on queue ${this.name}: ${e}\n${e.stackTrace}"
                        )
                        throw e
                    }
                }
                is PoolRef -> {
                    it.ref.execute {
                        fn()
                    }
                }
                is ExecutorRef -> {
                    it.ref.execute {
                        fn()
                    }
                }
                is QueueMethodRef -> {
                    it.ref(fn)
                }
            }
        }
    }

    /**
     * Returns a callback that can be invoked from any thread but always runs its body on this
     * queue.
     */
    fun <T> getCallbackOnThisQueue(thisQueueCallback: (T) -> Unit): (T) -> Unit {
        return { value: T ->
            this.queue {
                thisQueueCallback(value)
            }
        }
    }

    /**
     * Gives a true or false answer only for Handler backends, which run on one known thread.
     * Pools, executors and function backends return null because no single thread is tied to them.
     */
    fun targetsThisThread(): Boolean? {
        this.backend.let {
            return when (it) {
                is HandlerRef -> {
                    return it.ref.looper.thread.id == Thread.currentThread().id
                }
                is PoolRef -> {
                    null // no idea
                }
                is ExecutorRef -> {
                    null // no idea
                }
                is QueueMethodRef -> {
                    null // no idea
                }
            }
        }
    }

    internal companion object {
        val main = DispatchQueue(HandlerRef(Handler(Looper.getMainLooper())), "Main Queue")
        /**
         * A separate pool with parallelism 16, not shared with futuresQueue.
         */
        val globalAsync = DispatchQueue(PoolRef(ForkJoinPool(16)), "Global Async Queue")
        /**
         * Builds a new DispatchQueue on each access for the caller's looper. It is null on threads
         * that have no looper, such as pool threads.
         */
        val current: DispatchQueue?
            get() {
                val currentLooper = Looper.myLooper() ?: return null
                return DispatchQueue(
                    HandlerRef(Handler(currentLooper)),
                    "Current Queue"
                )
            }
    }
}
