package co.evrivik.functional

/**
 * Creates a [Lazy] backed by [FastLazyImpl], usable as a delegate:
 *
 * val obj by flazy { }
 */
fun <T> flazy(initializer: () -> T): Lazy<T> = FastLazyImpl(initializer)
