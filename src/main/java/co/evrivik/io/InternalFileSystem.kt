/*
 * Extends FileSystem with a watch that maps a set of path strings to a future set of strings.
 */
package co.evrivik.io

import co.evrivik.async.Future

interface InternalFileSystem : FileSystem {
	fun watch(watchPaths: Set<String>): Future<Set<String>>
}
