/*
 * Lets any string become a Path, as in "a/b".path.
 */
package co.evrivik.io

val String.path get() = Path(this)
