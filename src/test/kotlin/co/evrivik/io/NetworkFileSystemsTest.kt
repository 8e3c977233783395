/*
 * Tests the network file systems against a local development server that serves a temporary
 * folder. It covers reads, existence checks, modification times and HTTP errors, then writes and
 * watch streams. It also covers a development file system that merges resource folders and one
 * that picks the newer of the server copy and the bundled assets. Each test puts files on disk
 * with serve, and the server then exposes them. The server is built lazily and closed after every
 * test. Watches connect in the background, so the helpers repeat a change until it is reported
 * instead of relying on fixed timing.
 */
package co.evrivik.io

import co.evrivik.functional.Try
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.servers.DevelopmentServer

@RunWith(RobolectricTestRunner::class)
class NetworkFileSystemsTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Lazy, so the server is built inside a test, after the TemporaryFolder rule has created
     * folder.root.
     */
    private val server by lazy { DevelopmentServer(folder.root, pollMs = 100) }

    @After
    fun stopServer() = server.close()

    // A file in the served folder; HTTP dates have whole seconds.
    private fun serve(path: String, text: String, lastModified: Long = 1_600_000_000_000) =
        java.io.File(folder.root, path).apply { parentFile.mkdirs(); writeText(text); setLastModified(lastModified) }

    @Test
    fun networkFileSystemReadsServedFiles() {
        // The space in the name checks that paths are encoded on their way into a URL.
        serve("docs/a b.txt", "served")
        val network = NetworkFileSystem.create(server.url)
        assertEquals("served", network.text("docs/a b.txt"))
        // With a root of docs, the same file is reached by its name relative to that root.
        assertEquals("served", NetworkFileSystem.create(server.url, Path("docs")).text("a b.txt"))
        assertTrue(network.exists(Path("docs/a b.txt")).get())
        assertEquals(1_600_000_000_000, network.lastModified(Path("docs/a b.txt")).value())

        // A missing file is an error whose message carries the status code. exists gives false
        // rather than an error, and lastModified gives an error.
        val missing = network.fileAt(Path("docs/none.txt")).get() as Try.Error
        assertTrue(missing.error.message!!.contains("HTTP code 404"))
        assertFalse(network.exists(Path("docs/none.txt")).get())
        assertTrue(network.lastModified(Path("docs/none.txt")).get() is Try.Error)
    }

    @Test
    fun httpRequestAndServerAvailability() {
        serve("a.txt", "body")
        assertEquals("body", httpRequest("${server.url}/a.txt").value())
        val error = httpRequest("${server.url}/none.txt").get() as Try.Error
        // Failures from httpRequest keep the status as an HTTPException with its numeric code.
        assertEquals(404, (error.error as HTTPException).code)

        // A bare host:port without a scheme is accepted as well as a full http URL.
        assertTrue(isServerAvailable("127.0.0.1:${server.port}").get())
        // Port 0 lets the OS pick a free port, and use closes the socket again, so nothing is
        // expected to listen there.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertFalse(isServerAvailable("http://127.0.0.1:$closedPort").get())
    }

    @Test
    fun writeableNetworkFileSystemWritesAndWatches() {
        val writeable = WriteableNetworkFileSystem.create(server.url)
        // The write goes through the server and lands in the served folder on disk.
        writeable.write("out/w.txt", "one")
        assertEquals("one", java.io.File(folder.root, "out/w.txt").readText())
        assertEquals("one", writeable.text("out/w.txt"))

        val fired = LinkedBlockingQueue<String>()
        // Every emission is read, and its text goes into a queue so the test thread can wait on it
        // with a timeout.
        writeable.watch(Path("out/w.txt")).subscribe { fired.add(it.getOrThrow().readAllText().value()) }
        // The watch first fires with the current content, before any change.
        assertEquals("one", fired.poll(10, TimeUnit.SECONDS))
        // The watch stream connects in the background; a write made before it is not reported.
        val changed = (1..10).firstNotNullOfOrNull {
            // Each round writes, then waits up to one second; firstNotNullOfOrNull stops at the
            // first text that arrives, giving up after ten rounds.
            writeable.write("out/w.txt", "two")
            fired.poll(1, TimeUnit.SECONDS)
        }
        assertEquals("two", changed)
    }

    @Test
    fun fileSystemWatchOverTheServerReportsAChangeAndNoChange() {
        val writeable = WriteableNetworkFileSystem.create(server.url)
        writeable.write("w.txt", "one")
        // The expected list is the first read, "none" for a round with no change, then the text
        // after the write.
        assertEquals(listOf("one", "none", "two"), watchedTexts(writeable, "w.txt") { writeable.write("w.txt", "two") })
    }

    @Test
    fun writeableNetworkFileSystemWithARootRefetchesAWatchedChange() {
        // Paths are taken relative to the root r, both for writing and for the refetch the watch
        // makes after a change.
        val rooted = WriteableNetworkFileSystem(server.url, root = Path("r"))
        rooted.write("x.txt", "x1")
        assertEquals(listOf("x1", "x2"), observedTexts(rooted, "x.txt", "x2"))
    }

    @Test
    fun watchesReportAChangedFileWithASpaceInItsName() {
        val writeable = WriteableNetworkFileSystem.create(server.url)
        writeable.write("my notes.txt", "one")
        assertEquals(listOf("one", "two"), observedTexts(writeable, "my notes.txt", "two"))
        // The same file, now holding "two", goes through the FileSystem.watch round as well.
        assertEquals(listOf("two", "none", "three"), watchedTexts(writeable, "my notes.txt") { writeable.write("my notes.txt", "three") })
    }

    @Test
    fun developmentFileSystemFindsTheServerAndReadsItsResourceFolders() {
        // Two folder names: both.txt is served in each to show which one wins, and only.txt only
        // in the second.
        val (common, android) = developmentResourceDirs()
        serve("$common/both.txt", "common")
        serve("$android/both.txt", "android")
        serve("$android/only.txt", "only android", 1_700_000_000_000)
        val development = DevelopmentFileSystem(port = server.port.toString())
        // The same name exists in both folders, and the common copy is the one read.
        assertEquals("common", development.text("both.txt"))
        assertEquals("only android", development.text("only.txt"))
        assertTrue(development.exists(Path("only.txt")).get())
        assertEquals(1_700_000_000_000, development.lastModified(Path("only.txt")).value())
        assertFalse(development.exists(Path("none.txt")).get())

        // A write names its resource folder, but reads use the bare name.
        development.write("$common/new.txt", "new")
        assertEquals("new", development.text("new.txt"))
        assertEquals(listOf("common", "none", "changed"), watchedTexts(development, "both.txt") {
            // The current time makes the modification time differ from the earlier fixed one.
            serve("$common/both.txt", "changed", System.currentTimeMillis())
        })
        // A change under one resource folder is reported without its folder, and only so.
        val changes = development.watch(setOf("both.txt"))
        assertEquals(setOf("both.txt"), (1..20).firstNotNullOfOrNull {
            serve("$common/both.txt", "again $it", System.currentTimeMillis())
            // waitFor gives the set of changed names, or null after 500 ms; null makes
            // firstNotNullOfOrNull try another write, up to 20 times.
            changes.waitFor(500)
        })

        // No server listens on a freshly closed port, so reads fail with an error instead of
        // throwing.
        val none = DevelopmentFileSystem(port = ServerSocket(0).use { it.localPort }.toString())
        assertTrue(none.fileAt(Path("both.txt")).get() is Try.Error)
    }

    @Test
    fun uptodateFileSystemReadsTheNewerOfServerAndAssets() {
        val apk = installTestAssets(RuntimeEnvironment.getApplication())
        // 86_400_000 ms is one day. The server copy of greeting.txt is a day newer than the
        // installed assets, and lines.txt is a day older.
        serve("greeting.txt", "from server", apk.lastModified() + 86_400_000)
        serve("texts/lines.txt", "old lines", apk.lastModified() - 86_400_000)
        val uptodate = UptodateFileSystem(server.url, ApplicationContext(RuntimeEnvironment.getApplication()))
        assertEquals("from server", uptodate.text("greeting.txt"))
        // The asset copy wins for the older file, and its mixed \r\n and \n line ends come back
        // unchanged.
        assertEquals("first\r\nsecond\nthird", uptodate.text("texts/lines.txt"))
        assertTrue(uptodate.exists(Path("greeting.txt")).get())
    }

    // What watch(path) fires: the first read, then the read after writing [text] (repeated until one is seen).
    private fun observedTexts(fs: WriteableNetworkFileSystem, path: String, text: String): List<String?> {
        val fired = LinkedBlockingQueue<String>()
        // A failed emission is recorded as "Error" rather than dropped, so it shows up in the
        // returned list.
        fs.watch(Path(path)).subscribe { fired.add(it.optional?.readAllText()?.value() ?: "Error") }
        val first = fired.poll(10, TimeUnit.SECONDS)
        // The second element is null if no emission arrived within the ten write rounds.
        return listOf(first, (1..10).firstNotNullOfOrNull { fs.write(path, text); fired.poll(1, TimeUnit.SECONDS) })
    }

    // What a FileSystem.watch round gives: the first read, no change, then the read after [change].
    private fun watchedTexts(fs: FileSystem, path: String, change: () -> Unit): List<String> {
        val read = { it: FileSystem -> it.text(path) }
        // Each watch call returns the next watch and a text. The text is "none" when nothing
        // changed, otherwise the result of read on the file system.
        var (watch, first) = fs.watch().watch("none", read)
        val texts = mutableListOf(first)
        // The second round is made before any change, so it is expected to give "none".
        watch = watch.watch("none", read).let { (next, text) -> texts += text; next }
        // The change stream connects in the background; changes are repeated until one is seen.
        for (attempt in 1..20) {
            change()
            // The pause gives the server time to see the change before the watch is asked again.
            Thread.sleep(500)
            val (next, text) = watch.watch("none", read)
            watch = next
            if (text != "none") return texts + text
        }
        // Reached only if 20 changes all went unreported, so the list is one short and the
        // caller's assertion fails.
        return texts
    }
}
