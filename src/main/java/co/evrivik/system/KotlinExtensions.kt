package co.evrivik.system

// apply when statement exhaustiveness
internal val <T> T.exhaustive: T get() = this
