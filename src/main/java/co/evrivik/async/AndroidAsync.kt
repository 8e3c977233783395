/*
 * Android helpers for threads used by the async layer: sleeping, starting threads, and checking
 * which thread the caller is on. The freeze functions return their receiver unchanged.
 */
package co.evrivik.async

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

/**
 * The InterruptedException is swallowed, so an interrupted sleep ends early and the caller is not
 * told.
 */
fun threadSleep(milliseconds: Int) {
    try {
        java.lang.Thread.sleep(milliseconds.toLong())
    } catch (ignored: InterruptedException) {
    }
}

/**
 * The started HandlerThread keeps running its looper until it quits, so each call adds one
 * long-lived thread.
 */
internal fun createHandlerThread(name: String): Handler {
    val thread = HandlerThread(name)
    thread.start()
    return NamedHandler(thread.looper, name)
}

fun runInThread(fn: () -> Unit) {
    java.lang.Thread {
        fn()
    }.start()
}

/**
 * Compares the main looper's thread id with the caller's id.
 */
fun isMainThread(): Boolean {
    return Looper.getMainLooper().thread.id == threadId()
}

fun threadId(): Long {
    return Thread.currentThread().id
}

fun <T> runBlocking(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T {
    return kotlinx.coroutines.runBlocking(context, block)
}

fun <T> T.forbidFreezing(): T {
    return this
}

fun <T> T.freezeObject(): T {
    return this
}
