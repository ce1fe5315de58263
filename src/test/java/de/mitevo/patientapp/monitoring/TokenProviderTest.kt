/*
 * Checks the token start-up path by calling PatientApplication.onCreate against a MockWebServer
 * that answers /token. A fetched token should reach VitalSignRepository.ingestToken and be saved
 * so that TokenProvider.loadCached can restore it. A failed fetch should leave the token from the
 * "token_provider" preferences in place.
 */
package de.mitevo.patientapp.monitoring

import de.mitevo.patientapp.Host
import de.mitevo.patientapp.PatientApplication
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenProviderTest {
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /** Starts the app (PatientApplication.onCreate) with the token server answering [response]. */
    private fun startAppWith(response: MockResponse) {
        server.enqueue(response)
        server.start()
        VitalSignRepository.discoveredServerUrl.value = server.url("/").toString().trimEnd('/')
        (Host.app() as PatientApplication).onCreate()
        assertEquals("/token", server.takeRequest().path)
    }

    @Test
    fun refreshedTokenIsCachedForTheNextStart() {
        // The trailing newline is expected to be stripped from the token.
        startAppWith(MockResponse().setBody("fresh-token\n"))
        assertTrue(Host.waitUntil(5_000) { VitalSignRepository.ingestToken == "fresh-token" })

        // Clearing the in-memory token shows that loadCached reads the saved copy.
        VitalSignRepository.ingestToken = ""
        TokenProvider.loadCached(Host.app())
        assertEquals("fresh-token", VitalSignRepository.ingestToken)
    }

    @Test
    fun failedRefreshKeepsTheCachedToken() {
        // commit() writes synchronously, so the cached token is stored before onCreate runs.
        Host.app().getSharedPreferences("token_provider", 0).edit().putString("ingest_token", "cached").commit()
        VitalSignRepository.ingestToken = ""
        // The 503 carries a body, so the test also shows that an error response's body is not
        // taken as the token.
        startAppWith(MockResponse().setResponseCode(503).setBody("new"))
        Thread.sleep(300)
        assertEquals("cached", VitalSignRepository.ingestToken)
    }
}
