package co.evrivik.tracker.internal

/**
 * Model cache capacity; as a const it is inlined where used.
 */
const val MODEL_CACHE_SIZE = 4
