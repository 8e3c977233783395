/*
 * A backend that hands DispatchQueue tasks to any java.util.concurrent Executor.
 */
package co.evrivik.async

import java.util.concurrent.Executor

internal class ExecutorRef(val ref: Executor) : DispatchQueueBackend() {
}
