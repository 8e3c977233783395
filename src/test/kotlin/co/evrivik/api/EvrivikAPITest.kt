/*
 * Tests that API activation resolves false in three failure cases: a licence stub that refuses, a
 * port with nothing listening, and a stub that never replies. The server address reaches
 * EvrivikAPI.initialize through a system property, which activate sets before each call and
 * clearServer removes afterwards. The refusing case also checks the request the stub received: a
 * POST to /activate whose body carries the API key and the app's package name.
 */
package co.evrivik.api

import co.evrivik.logging.LogLevel
import co.evrivik.logging.Logger
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.servers.LicenceServer

@RunWith(RobolectricTestRunner::class)
class EvrivikAPITest {
    private val context get() = RuntimeEnvironment.getApplication()

    @After
    fun clearServer() {
        // Clearing it after every test keeps one test's server address from reaching the next test
        // in the same JVM.
        System.clearProperty(EvrivikAPI.LICENCE_SERVER_PROPERTY)
    }

    private fun activate(server: String): Boolean? {
        System.setProperty(EvrivikAPI.LICENCE_SERVER_PROPERTY, server)
        // waitFor returns null if activation is still unresolved after 20 s, and null fails the
        // comparison with false.
        return EvrivikAPI.initialize("test-key", context).waitFor(20_000)
    }

    @Test
    fun theLicenceServerRefusesAndActivationResolvesFalse() {
        LicenceServer().use { server ->
            assertEquals(false, activate(server.url))
            val request = server.requests.single()
            assertTrue(request, request.startsWith("POST /activate"))
            assertTrue(request, request.contains("\"apiKey\":\"test-key\"") && request.contains(context.packageName))
        }
    }

    @Test
    fun noServerListeningResolvesFalse() {
        // Binding port 0 gets a free port; closing the socket straight away leaves nothing
        // listening on it.
        val port = ServerSocket(0).use { it.localPort }
        assertEquals(false, activate("http://127.0.0.1:$port"))
    }

    @Test
    fun aServerThatNeverAnswersTimesOutAndResolvesFalse() {
        val logged = mutableListOf<String>()
        // Only Error messages are kept, because the test looks for the timeout message alone.
        val listener: (LogLevel, String) -> Unit = { level, message -> if (level == LogLevel.Error) logged.add(message) }
        Logger.addLogListener(listener)
        try {
            LicenceServer(silent = true).use { server ->
                assertEquals(false, activate(server.url))
            }
        } finally {
            // Removed in finally so the process-wide Logger does not keep the listener after a
            // failed assertion.
            Logger.removeLogListener(listener)
        }
        assertTrue(logged.toString(), logged.contains("API activation timed out, deactivating API outputs"))
    }
}
