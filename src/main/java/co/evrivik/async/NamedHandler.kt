/*
 * Handler on a given Looper that carries a name shown by toString.
 */
package co.evrivik.async

import android.os.Handler
import android.os.Looper

class NamedHandler(looper: Looper, val name: String) : Handler(looper) {
    override fun toString(): String {
        // The hex identity hash tells apart instances with the same name.
        return "NamedHandler($name) {${Integer.toHexString(System.identityHashCode(this))}}"
    }
}
