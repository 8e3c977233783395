/*
 * Checks capacity-bounded caches that evict the least recently used entry, locking wrappers around
 * them, and variants that hold values weakly or across a strong and a weak tier. Lookups go
 * through get, with a default that builds a missing value and an optional callback given each
 * evicted key and value. Push returns the pair it displaced, and pop removes a key.
 */
package co.evrivik.system

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class CacheTest {
    private val evicted = mutableListOf<Pair<String, Any>>()

    @Test
    fun linkedMapCacheLoadsOnceAndEvictsTheLeastRecentlyUsed() {
        val cache = LinkedMapCache<String, Int>(2)
        var loads = 0
        // The counter shows that a hit does not load again: 'a' is read twice, yet loads reaches
        // only 2 for 'a' and 'bb'.
        fun load(key: String) = cache.get(key, { loads++; key.length }, { evicted.add(it) })
        load("a")
        load("bb")
        assertEquals(1, load("a"))
        assertEquals(2, loads)
        // Reading 'a' left 'bb' as the least recent, so adding 'ccc' evicts 'bb' with its value 2.
        load("ccc")
        assertEquals(listOf<Pair<String, Any>>("bb" to 2), evicted)
        assertEquals(2, cache.size)
        assertNull(cache["bb"])
        assertEquals(1, cache["a"])
    }

    @Test
    fun linkedMapCachePushPopAndCapacity() {
        val cache = LinkedMapCache<String, Int>(1)
        assertNull(cache.push("a", 1))
        assertNull(cache.push("b", 2))
        // Replacing a key updates it without evicting, and counts as the newest use.
        assertNull(cache.push("a", 10))
        cache["b"]
        // Reading 'b' made it newer than the replaced 'a', so push hands back 'a' with its updated
        // 10.
        assertEquals("a" to 10, cache.push("c", 3))
        assertEquals(2, cache.pop("b"))
        assertNull(cache.pop("b"))
        assertEquals(1, cache.size)
        assertNull(cache.push("d", 4))
        assertEquals("c" to 3, cache.push("e", 5))
    }

    @Test
    fun synchronizedCachesHandTheEvictionOnAndDifferInLockingDuringDefault() {
        for (strict in listOf(false, true)) {
            val cache: Cache<String, Int> =
                if (strict) StrictSynchronizedCache { LinkedMapCache(2) } else SynchronizedCache { LinkedMapCache(2) }
            evicted.clear()
            listOf("a", "b", "c").forEach { key -> cache.get(key, { key[0].code }, { evicted.add(it) }) }
            assertEquals(listOf<Pair<String, Any>>("a" to 'a'.code), evicted)
            // Another thread pushes while default runs: it gets through only when the lock was released.
            val pushed = CountDownLatch(1)
            val value = cache.get("z", {
                Thread { cache.push("y", 1); pushed.countDown() }.start()
                if (pushed.await(if (strict) 300L else 10_000L, TimeUnit.MILLISECONDS)) 1 else 0
            })
            // A result of 0 is the strict wrapper's timed-out wait on the blocked push, and 1 is
            // the push that got through.
            assertEquals(if (strict) 0 else 1, value)
            assertTrue(pushed.await(10, TimeUnit.SECONDS))
            assertEquals(2, cache.size)
        }
    }

    /**
     * A new String built from chars is not an interned literal, so the cache can hold its only
     * reference and collection can clear it.
     */
    private fun pushFresh(cache: Cache<String, String>, key: String) = cache.push(key, String(charArrayOf('v', key[0])))

    /**
     * Polls up to 50 times, running the collector and sleeping 20 ms between checks, and fails if
     * the value never disappears.
     */
    private fun collect(cache: WeakCache<String, String>, key: String) {
        for (i in 0 until 50) {
            if (cache[key] == null) return
            System.gc()
            Thread.sleep(20)
        }
        throw AssertionError("$key was never collected")
    }

    @Test
    fun weakCacheRebuildsCollectedValuesAndReportsOnlyLiveEvictions() {
        val cache = WeakCache<String, String>(2)
        pushFresh(cache, "a")
        collect(cache, "a")
        // A collected value counts as missing, so get runs the default and stores 'rebuilt'.
        assertEquals("rebuilt", cache.get("a") { "rebuilt" })
        val kept = "kept"
        assertEquals(kept, cache.get("b", { kept }, { evicted.add(it) }))
        cache.get("c", { "c" }, { evicted.add(it) })
        assertEquals(listOf<Pair<String, Any>>("a" to "rebuilt"), evicted)
        pushFresh(cache, "d")
        collect(cache, "d")
        // c (a literal, never collected) is evicted live; d's value is gone, so its eviction is silent.
        assertEquals("c" to "c", cache.push("e", "e"))
        assertNull(cache.push("f", "f"))
        assertEquals(2, cache.size)
    }

    @Test
    fun strongWeakCacheDemotesToTheWeakTierAndReportsWhatLeavesIt() {
        val cache = StrongWeakCache<String, String>(2, 2)
        // Holding the values in this list keeps weakly held entries reachable, so only the tier
        // sizes decide what stays.
        val values = (0..5).map { "v$it" }
        for (i in 0..4) cache.get("k$i", { values[i] }, { evicted.add(it) })
        // Five keys in 2 strong and 2 weak places leave k3 and k4 strong and k1 and k2 weak. They
        // push k0 out, which is the only eviction reported.
        assertEquals(listOf<Pair<String, Any>>("k0" to "v0"), evicted)
        assertEquals(4, cache.size)
        // k1 sits in the weak tier; reading it moves it back to the strong tier and demotes k3.
        assertEquals("v1", cache["k1"])
        assertEquals("v2", cache.pop("k2"))
        // Popping k2 freed a weak place, so adding k5 demotes k4 beside k3 and reports nothing.
        cache.get("k5", { values[5] }, { evicted.add(it) })
        assertEquals(listOf<Pair<String, Any>>("k0" to "v0"), evicted)
        assertEquals(listOf("v1", "v3", "v4", "v5"), listOf("k1", "k3", "k4", "k5").map { cache[it] })
        assertFalse(listOf("k0", "k2").any { cache[it] != null })
        // a demoted key pushed again leaves the weak tier: one copy, the new one
        val twice = StrongWeakCache<String, String>(2, 2)
        listOf("k", "x", "y").forEach { twice.push(it, values[0]) }
        twice.push("k", "new")
        assertEquals(3, twice.size)
        assertEquals("new", twice.pop("k"))
        assertNull(twice["k"])
    }

    @Test
    fun dummyCacheStoresNothing() {
        val cache = DummyCache<String, Int>()
        var calls = 0
        cache["a"] = 1
        assertEquals(listOf(1, 2), listOf(cache.get("a") { ++calls }, cache.get("a") { ++calls }))
        assertEquals(0, cache.size)
        assertNull(cache["a"])
    }
}
