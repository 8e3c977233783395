/*
 * DispatchQueueBackend variant that carries a ForkJoinPool as its ref.
 */
package co.evrivik.async

import java.util.concurrent.ForkJoinPool

class PoolRef(val ref: ForkJoinPool) : DispatchQueueBackend()
