/*
 * Tests the io file systems under Robolectric: device files in a temporary folder, app assets
 * packed into a temporary package, the wrappers that choose between or cache other file systems,
 * sub-systems and indexes, watches, and the JSON and image decoders. The top-level helpers turn
 * futures into plain values with a 10-second limit, so a future that never resolves fails as an
 * AssertionError instead of hanging or giving null. The caching file system writes its cache in
 * the background, so tests poll the cache with waitUntil before relying on it.
 */
package co.evrivik.io

import android.content.Context
import android.graphics.Bitmap
import co.evrivik.async.Future
import co.evrivik.functional.Try
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * A null from waitFor means the future did not resolve within 10 s.
 */
internal fun <T> Future<T>.get(): T = waitFor(10_000) ?: throw AssertionError("future not resolved")

/**
 * getOrThrow rethrows the error held by a failed Try.
 */
internal fun <T> Future<Try<T>>.value(): T = get().getOrThrow()

internal fun FileSystem.text(path: String) = textAt(Path(path)).value()

/**
 * Blocks until the write finishes and throws if it failed; lastModified, when given, sets the
 * file's date.
 */
internal fun WriteableFileSystem.write(path: String, text: String, lastModified: Long? = null) =
    writeFile(Path(path), text.toByteArray(), lastModified).value()

/**
 * The app's assets: src/test/assets packed as the app's package (an APK holds them under assets/)
 * and added to the application's AssetManager: Robolectric 4.18 gives the app no assets of its own
 * (its test_config.properties is read for a manifest and an APK only, not an assets folder).
 * Returns the package file, whose date stands for the assets' date.
 */
internal fun installTestAssets(context: Context): java.io.File {
    val apk = java.io.File.createTempFile("app", ".apk").apply { deleteOnExit() }
    val assets = java.io.File("src/test/assets")
    ZipOutputStream(apk.outputStream()).use { zip ->
        assets.walkTopDown().filter { it.isFile }.forEach {
            // invariantSeparatorsPath uses '/' on every OS, as zip entry names require.
            zip.putNextEntry(ZipEntry("assets/" + it.relativeTo(assets).invariantSeparatorsPath))
            zip.write(it.readBytes())
        }
    }
    // Calls the AssetManager's addAssetPath method by reflection, because it is not part of the
    // public API.
    ReflectionHelpers.callInstanceMethod<Int>(context.assets, "addAssetPath", ClassParameter.from(String::class.java, apk.path))
    // Pointing sourceDir at the package is what lets resourceFileSystemReadsAssets expect
    // lastModified to equal the package file's date.
    shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.sourceDir = apk.path
    return apk
}

@RunWith(RobolectricTestRunner::class)
class FileSystemsTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Lazy because the TemporaryFolder rule creates its folder only when a test runs; reading
     * folder.root earlier throws.
     */
    private val device by lazy { DeviceFileSystem(Path(folder.root.path)) }

    @Test
    fun deviceFileSystemWritesReadsBackAndDates() {
        device.write("a/b.txt", "one\ntwo", 1_500_000_000_000)
        assertEquals("one\ntwo", device.text("a/b.txt"))
        assertEquals(listOf("one", "two"), device.fileAt(Path("a/b.txt")).value().readLines().value())
        assertEquals(1_500_000_000_000, device.lastModified(Path("a/b.txt")).value())
        assertTrue(device.exists(Path("a/b.txt")).get())

        val missing = device.fileAt(Path("a/none.txt")).get()
        // A missing file gives a Try.Error that wraps FileNotFoundException, rather than a thrown
        // exception.
        assertTrue((missing as Try.Error).error is FileNotFoundException)
        assertFalse(device.exists(Path("a/none.txt")).get())

        // The application data file system is rooted at the context's filesDir, as the direct file
        // read confirms.
        applicationDataFileSystem(ApplicationContext(context)).write("data.txt", "kept")
        assertEquals("kept", java.io.File(context.filesDir, "data.txt").readText())
    }

    @Test
    fun resourceFileSystemReadsAssets() {
        val apk = installTestAssets(context)
        val resources = ResourceFileSystem.create(ApplicationContext(context))
        assertEquals("hello\n", resources.text("greeting.txt"))
        val lines = ResourceFileSystem.create(ApplicationContext(context), Path("texts")).fileAt(Path("lines.txt"))
        assertEquals(listOf("first", "second", "third"), lines.value().readLines().value())
        assertTrue(resources.exists(Path("greeting.txt")).get())
        assertEquals(apk.lastModified(), resources.lastModified(Path("greeting.txt")).value())

        assertTrue(resources.fileAt(Path("none.txt")).get() is Try.Error)
        assertFalse(resources.exists(Path("none.txt")).get())
    }

    @Test
    fun fallbackAndDateCompareChooseBetweenFileSystems() {
        val first = DeviceFileSystem(Path(folder.newFolder().path))
        val second = DeviceFileSystem(Path(folder.newFolder().path))
        first.write("both.txt", "first", 2_000_000)
        second.write("both.txt", "second", 3_000_000)
        second.write("second.txt", "only second", 1_000_000)

        // The fallback reads from first when it has the file and from second otherwise.
        val fallback = FallbackFileSystem(first, second)
        assertEquals("first", fallback.text("both.txt"))
        assertEquals("only second", fallback.text("second.txt"))
        assertTrue(fallback.exists(Path("second.txt")).get())
        // Although the text came from first, lastModified reports 3_000_000, second's date.
        assertEquals(3_000_000L, fallback.lastModified(Path("both.txt")).value())
        assertTrue(fallback.fileAt(Path("none.txt")).get() is Try.Error)
        assertFalse(fallback.exists(Path("none.txt")).get())

        val dateCompare = DateCompareFileSystem(first, second)
        // DateCompare reads the newer copy: second at 3_000_000 beats first at 2_000_000, and
        // first wins once it is rewritten at 4_000_000.
        assertEquals("second", dateCompare.text("both.txt"))
        assertEquals("only second", dateCompare.text("second.txt"))
        assertEquals(3_000_000L, dateCompare.lastModified(Path("both.txt")).value())
        first.write("both.txt", "first again", 4_000_000)
        assertEquals("first again", dateCompare.text("both.txt"))
    }

    @Test
    fun cachingFileSystemServesTheCacheAndRefreshesWhenTheBaseIsNewer() {
        val base = DeviceFileSystem(Path(folder.newFolder().path))
        val cache = DeviceFileSystem(Path(folder.newFolder().path))
        // The base copy is dated an hour back, older than the cache copy written later.
        base.write("f.txt", "v1", System.currentTimeMillis() - 3_600_000)
        val caching = CachingFileSystem(base, cache)
        assertEquals("v1", caching.text("f.txt"))
        waitUntil { cache.textAt(Path("f.txt")).get().optional == "v1" }

        base.write("f.txt", "v2", System.currentTimeMillis() + 60_000)
        // Though the base is now newer, this instance still serves the cached v1; a new instance,
        // created below, finds v2.
        assertEquals("v1", caching.text("f.txt"))
        val later = CachingFileSystem(base, cache)
        assertEquals("v2", later.text("f.txt"))
        waitUntil { cache.textAt(Path("f.txt")).get().optional == "v2" }
        assertTrue(later.exists(Path("f.txt")).get())

        // After a lastModified that finds the base newer, a read brings the newer copy and caches it.
        val renewed = System.currentTimeMillis() / 1000 * 1000 + 120_000
        base.write("f.txt", "v3", renewed)
        val checked = CachingFileSystem(base, cache)
        assertEquals(renewed, checked.lastModified(Path("f.txt")).value())
        assertEquals("v3", checked.text("f.txt"))
        waitUntil { cache.textAt(Path("f.txt")).get().optional == "v3" }
    }

    @Test
    fun lastComponentAndBaseNameOfAPathUnderTheTop() {
        // lastComponent drops the leading directory part, and baseName also drops the extension.
        assertEquals("top.txt", Path("/top.txt").lastComponent())
        assertEquals("top", Path("/top.txt").baseName())
    }

    @Test
    fun subSystemAndIndexed() {
        device.write("sub/deeper/x.txt", "x")
        // The sub-system resolves paths under "sub" for both reads and writes.
        assertEquals("x", device.subSystem(Path("sub")).text("deeper/x.txt"))
        device.subSystem(Path("sub")).write("y.txt", "y")
        assertEquals("y", device.text("sub/y.txt"))

        val indexed = device.indexed()
        // The default interval keeps answers for the rest of the test; 0 clears the index once
        // time moves on.
        val reloading = device.indexed(indexReloadIntervalMs = 0)
        assertFalse(indexed.exists(Path("z.txt")).get())
        assertFalse(reloading.exists(Path("z.txt")).get())
        device.write("z.txt", "z")
        // Lets timeMillis pass the 0 ms interval, since the index is cleared only when the elapsed
        // time is greater than the interval.
        Thread.sleep(5)
        // The default index still holds the earlier false, yet text goes to the base and finds the
        // file.
        assertFalse(indexed.exists(Path("z.txt")).get())
        assertEquals("z", indexed.text("z.txt"))
        assertTrue(reloading.exists(Path("z.txt")).get())
    }

    @Test
    fun watchesReportAChangeAndNoChange() {
        device.write("w.txt", "v1", 1_000_000)
        var fileWatch = device.fileAt(Path("w.txt")).value().watch()
        val watcher = device.fileWatcher("w.txt")
        val read = { fs: FileSystem -> fs.text("w.txt") }
        // watch returns the next watcher together with a result: the read on the first call, then
        // the given "none" for as long as nothing has changed.
        var (fsWatch, first) = device.watch().watch("none", read)
        assertEquals("v1", first)
        // A path watcher starts with no date, so its first poll reports the file.
        waitUntil { Thread.sleep(100); watcher.watch() != null }
        // Three quiet rounds: no watcher may report a change before the file is rewritten.
        repeat(3) {
            Thread.sleep(200)
            fileWatch = fileWatch.watch()
            assertFalse(fileWatch.changed)
            assertNull(watcher.watch())
            fsWatch = fsWatch.watch("none", read).let { (next, text) -> assertEquals("none", text); next }
        }
        Thread.sleep(300)

        device.write("w.txt", "v2", 2_000_000)
        val changes = List(3) { mutableListOf<String>() }
        // Polls finish in the background, so a change shows on a later call.
        for (attempt in 1..20) {
            Thread.sleep(200)
            fileWatch = fileWatch.watch()
            if (fileWatch.changed) changes[0] += fileWatch.getFile().getOrThrow().readAllText().value()
            watcher.watch()?.let { changes[1] += it.getOrThrow().readAllText().value() }
            fsWatch = fsWatch.watch("none", read).let { (next, text) -> if (text != "none") changes[2] += text; next }
            // Polling goes on for at least five rounds after all three have reported, so a
            // repeated report would add a second "v2" and fail the check below.
            if (attempt >= 5 && changes.all { it.isNotEmpty() }) break
        }
        assertEquals(List(3) { listOf("v2") }, changes)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun decodeJsonAndImageFromBytes() {
        val json = decodeJson("""{"a": 1, "b": 2}""", MapSerializer(String.serializer(), Int.serializer()))
        assertEquals(mapOf("a" to 1, "b" to 2), json)
        // A string where an Int is expected fails with SerializationException rather than giving a
        // partial map.
        assertTrue(runCatching { decodeJson("""{"a": "x"}""", MapSerializer(String.serializer(), Int.serializer())) }
            .exceptionOrNull() is SerializationException)

        // NATIVE graphics mode, set on this test, makes Bitmap.compress produce real PNG bytes for
        // a 3x2 image.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val image = imageFromBytes(png).value()
        assertEquals(3 to 2, image.width to image.height)
        // Three arbitrary bytes are not an image, so decoding gives a Try.Error.
        assertTrue(imageFromBytes(byteArrayOf(1, 2, 3)).get() is Try.Error)
    }
}

/**
 * Checks the condition, then sleeps 50 ms, until it holds or timeoutMs has passed; it throws
 * AssertionError on timeout. A condition that holds at once returns without sleeping.
 */
internal fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(50)
    }
}
