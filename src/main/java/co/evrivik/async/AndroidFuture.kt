/*
 * Shared queue for future work, backed by a ForkJoinPool with parallelism 32, so its tasks may run
 * concurrently.
 */
package co.evrivik.async

import java.util.concurrent.ForkJoinPool

val futuresQueue = DispatchQueue(PoolRef(ForkJoinPool(32)), "Futures ForkJoinPool")
