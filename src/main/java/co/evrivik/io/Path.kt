/*
 * Wraps a path string and treats both '/' and '\\' as separators when taking the last component,
 * extension, base name and parent. join adds '/' between parts unless the left side is empty or
 * already ends in a separator, and the / operators forward to it. normalized rebuilds the path
 * with '/' only, resolving "." and "..", and keeps a leading single or double separator and a
 * trailing one.
 */
package co.evrivik.io

data class Path(private val path: String) {
    fun lastComponent(): String = path.lastIndexOfAny(charArrayOf('/', '\\')).let {
        if (it >= 0) path.substring(it + 1) else path
    }

    fun extension(): String = lastComponent().let {
        val index = it.lastIndexOf('.')
        // The dot is kept: "a/b.tar.gz" gives ".gz", and a name with no dot gives "".
        if (index >= 0) it.substring(index) else ""
    }

    fun baseName(): String = lastComponent().let {
        val index = it.lastIndexOf('.')
        if (index >= 0) it.substring(0, index) else it
    }

    fun directory(): Path = path.lastIndexOfAny(charArrayOf('/', '\\')).let {
        // With no separator the parent is empty, so "file.txt" gives "".
        if (it >= 0) Path(path.substring(0, it)) else Path("")
    }

    fun join(path: String): Path = when {
        this.path.isEmpty() -> Path(path)
        this.path.endsWith('/') || this.path.endsWith('\\') -> Path(this.path + path)
        else -> Path("${this.path}/$path")
    }

    fun join(path: Path): Path = join(path.toString())

    operator fun div(path: String) = join(path)

    operator fun div(path: Path) = join(path)

    fun normalized(): Path {
        val components = path.split('/', '\\')
        val normalizedComponents = mutableListOf<String>()

        components.forEach {
            // Empty and "." components are dropped; ".." removes the previous component.
            if (it.isEmpty() || it == "." || it == "..") {
                // A ".." with nothing before it is dropped, so "../a" becomes "a".
                if (it == ".." && normalizedComponents.isNotEmpty()) normalizedComponents.removeAt(
                    normalizedComponents.lastIndex
                )
            } else {
                normalizedComponents.add(it)
            }
        }

        val start = when {
            // A UNC-style start survives, so "\\\\host\\x" becomes "//host/x".
            path.startsWith("//") || path.startsWith("\\\\") -> "//"
            path.startsWith("/") || path.startsWith("\\") -> "/"
            else -> ""
        }

        return Path(
            normalizedComponents.joinToString(
                prefix = start,
                postfix = if (path.endsWith("/") or path.endsWith("\\")) "/" else "",
                separator = "/"
            )
        )
    }

    override fun toString() = path
}
