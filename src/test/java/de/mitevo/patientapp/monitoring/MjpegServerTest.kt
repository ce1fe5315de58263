/*
 * Runs CameraServerService's HTTP server on localhost:8080 and talks to it with OkHttp. Before
 * each test, the discovered server URL points at a MockWebServer that receives the cloud relay,
 * and the ingest token is fixed so relayed records can be checked there. The tests cover the
 * foreground notification and wake lock, the token checks on pages, logs, the stream and posted
 * records, the tab-separated log DataLogger writes, and a stream that holds its connection while
 * no frame exists.
 */
package de.mitevo.patientapp.monitoring

import de.mitevo.patientapp.Host
import java.io.File
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class MjpegServerTest {
    private val client = OkHttpClient()
    private val cloud = MockWebServer()

    @Before
    fun startService() {
        cloud.start()
        // Trimmed of its trailing slash; the relay is expected at /ingest.php on this server.
        VitalSignRepository.discoveredServerUrl.value = cloud.url("/").toString().trimEnd('/')
        VitalSignRepository.ingestToken = "t0k"
        Host.startService()
    }

    @After
    fun tearDown() {
        Host.tearDown()
        cloud.shutdown()
    }

    private fun get(path: String) = client.newCall(Request.Builder().url("http://localhost:8080$path").build())
        .execute().use { it.code to it.body!!.string() }

    private fun post(path: String, body: String) = client.newCall(Request.Builder().url("http://localhost:8080$path")
        .post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { it.code to it.body!!.string() }

    @Test
    fun serverLogsPostedRecordsAndRelaysThemToTheCloud() {
        // Right after creation, the service must have posted its foreground notification and must
        // hold a wake lock.
        assertNotNull(shadowOf(Host.services[0].get()).lastForegroundNotification)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        val page = get("/").second
        assertTrue(page, page.contains("Patient Monitoring Stream") && page.contains("Authentication required"))

        assertEquals(200 to "{\"status\":\"saved\"}", post("/vitals?token=$TOKEN", """{"heart_rate":70}"""))
        assertEquals(200 to "{\"status\":\"saved\"}", post("/alerts/ingest?token=$TOKEN", """{"type":"apnea_detected"}"""))

        // DataLogger writes the timestamp, URI and body separated by tabs; the URI is matched as
        // the bare path, without the token query.
        val log = File(Host.app().filesDir, DataLogger.LOG_FILE).readText()
        assertTrue(log, log.contains("/vitals\t{\"heart_rate\":70}") && log.contains("/alerts/ingest\t{\"type\":\"apnea_detected\"}"))

        // The relay is enqueued asynchronously, so the request is awaited for up to 5 s.
        val relayed = cloud.takeRequest(5, TimeUnit.SECONDS)
        assertNotNull(relayed)
        // The relay must carry the ingest token set in startService.
        assertEquals("/ingest.php?token=t0k", relayed!!.path)
        assertEquals("POST", relayed.method)
    }

    @Test
    fun logsAndImageNeedTheStreamToken() {
        // Waits until the service has published its own queue size of 0, then sets 3, which /logs
        // must report.
        assertTrue(Host.waitUntil(5_000) { VitalSignRepository.dbQueueSize.value == 0 })
        VitalSignRepository.dbQueueSize.value = 3
        assertEquals(401, get("/logs").first)
        assertEquals(401, get("/logs?token=wrong").first)
        val logs = get("/logs?token=$TOKEN")
        assertEquals(200, logs.first)
        assertTrue(logs.second, logs.second.contains("Queue: 3"))
        assertTrue(get("/?token=$TOKEN").second.contains("<img src='/stream?token=$TOKEN' />"))
        assertEquals(401, get("/stream?token=wrong").first)
        // Posts without the token or with a wrong one are refused, and nothing is written to the
        // log.
        assertEquals(401, post("/vitals", """{"heart_rate":70}""").first)
        assertEquals(401, post("/alerts/ingest?token=wrong", "{}").first)
        assertFalse(File(Host.app().filesDir, DataLogger.LOG_FILE).exists())
    }

    @Test
    fun streamStaysOpenUntilTheFirstFrame() {
        val waiting = client.newBuilder().readTimeout(1, TimeUnit.SECONDS).build()
        // The 1 s read timeout makes a silent but open stream fail with SocketTimeoutException;
        // with no camera frame here, the headers arrive but no body byte does.
        waiting.newCall(Request.Builder().url("http://localhost:8080/stream?token=$TOKEN").build()).execute().use {
            assertEquals(200, it.code)
            assertThrows(SocketTimeoutException::class.java) { it.body!!.source().readByte() }
        }
    }

    private companion object {
        const val TOKEN = "YOUR_STREAM_TOKEN"
    }
}
