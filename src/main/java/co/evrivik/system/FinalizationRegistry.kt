package co.evrivik.system

import co.evrivik.async.AtomicReference
import co.evrivik.async.PeriodicExecutor
import java.lang.ref.WeakReference
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentSetOf

/**
 * Utility class that calls registered lambdas on garbage collected objects
 */
open class FinalizationRegistry(finalizationIntervalMs: Int = 500) {

    private val registry = AtomicReference<PersistentSet<Pair<WeakReference<Any>, () -> Unit>>>(
            persistentSetOf()
    )
    /**
     * Milliseconds converted to seconds, e.g. 500 becomes 0.5.
     */
    private val finalizationExecutor = PeriodicExecutor(
            finalizationIntervalMs / 1000.0,
            {
                // Entries whose referent has been collected; their finalizers run before removal.
                val toFinalize = registry.get().filter { it.first.get() == null }
                toFinalize.forEach { it.second() }
                // Removes only these entries, so registrations added during the pass are kept.
                registry.getAndUpdate { it.removeAll(toFinalize) }
            }
    )

    /**
     * Register a [finalizer] that will be called when the object [ref]
     * is about to be destroyed during garbage collection
     */
    fun register(ref: Any, finalizer: () -> Unit) {
        // Only a weak reference is held; a finalizer that captures ref keeps it reachable forever.
        val pair = WeakReference(ref) to finalizer
        registry.getAndUpdate { it.add(pair) }
    }
}
