/*
 * Forwards writes through this subsystem to the parent, with the path resolved under newRoot.
 */
package co.evrivik.io

class WriteableFileSubSystem(parent: WriteableFileSystem, newRoot: Path): FileSubSystem<WriteableFileSystem>(parent, newRoot), WriteableFileSystem {
    override fun writeFile(
        path: Path, bytes: ByteArray, lastModified: Long?
    ) =
        parent.writeFile(newRoot.join(path), bytes, lastModified)
}
