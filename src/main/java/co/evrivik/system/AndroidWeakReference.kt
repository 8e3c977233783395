package co.evrivik.system

// there is no need to wrap WeakReference - java.lang.ref is available in JVM and Android (DEX)
