/*
 * Checks under Robolectric how the service drains the offline queue of vital signs. Each test
 * inserts rows through the Room DAO and points VitalSignRepository.discoveredServerUrl at a
 * MockWebServer, or at an empty string. It then starts the service through Host and waits on
 * VitalSignRepository.dbQueueSize. Last, it checks the recorded requests and the isSent column
 * read with raw SQL. tearDown stops both Host and the server after each test.
 */
package de.mitevo.patientapp.monitoring

import de.mitevo.patientapp.Host
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineSyncTest {
    private val server = MockWebServer()
    /**
     * A getter, so each use looks the database up again through Host.app() and does not keep one
     * fetched when the test object was built.
     */
    private val dao get() = AppDatabase.getDatabase(Host.app()).vitalSignDao()
    /**
     * One day in milliseconds: 86,400,000.
     */
    private val day = 24 * 60 * 60 * 1000L

    @After
    fun tearDown() {
        Host.tearDown()
        server.shutdown()
    }

    private fun serve(code: Int) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(code)
        }
        server.start()
        VitalSignRepository.discoveredServerUrl.value = server.url("/").toString().trimEnd('/')
    }

    private fun queue(vararg rows: VitalSignEntity) = runBlocking { rows.forEach { dao.insert(it) } }

    private fun startService() {
        // -1 is a value the service never reports as a count, so the waits on 0 or 2 can't pass on
        // a value left over from earlier.
        VitalSignRepository.dbQueueSize.value = -1
        Host.startService()
    }

    /**
     * Reads the table directly rather than through the DAO, sorted by timestamp; isSent is stored
     * as an integer where 1 means true.
     */
    private fun sentFlags(): List<Pair<Long, Boolean>> =
        AppDatabase.getDatabase(Host.app()).openHelper.readableDatabase
            .query("SELECT timestamp, isSent FROM vital_signs ORDER BY timestamp").use { c ->
                generateSequence { if (c.moveToNext()) c.getLong(0) to (c.getInt(1) == 1) else null }.toList()
            }

    @Test
    fun queuedRowsArePostedInOrderAndMarkedSent() {
        serve(200)
        val now = System.currentTimeMillis()
        // The rows go in out of time order. The test expects them sent by timestamp, the "alert"
        // row to /alerts/ingest and the others to /vitals, each with extraData as its body.
        queue(VitalSignEntity(timestamp = now + 2, type = "vitals", value = 2f, extraData = """{"n":2}"""),
            VitalSignEntity(timestamp = now + 1, type = "alert", value = 1f, extraData = """{"n":1}"""),
            VitalSignEntity(timestamp = now + 3, type = "vitals", value = 3f, extraData = """{"n":3}"""))
        startService()

        assertTrue(Host.waitUntil(10_000) { VitalSignRepository.dbQueueSize.value == 0 })
        val requests = List(3) { server.takeRequest() }
        assertEquals(listOf("/alerts/ingest", "/vitals", "/vitals"), requests.map { it.path })
        assertEquals(listOf("""{"n":1}""", """{"n":2}""", """{"n":3}"""), requests.map { it.body.readUtf8() })
        assertTrue(sentFlags().all { it.second })
    }

    @Test
    fun failedSendsStayQueued() {
        serve(500)
        val now = System.currentTimeMillis()
        queue(VitalSignEntity(timestamp = now, type = "vitals", value = 1f, extraData = "{}"),
            VitalSignEntity(timestamp = now + 1, type = "vitals", value = 2f, extraData = "{}"))
        startService()

        // After the 500, exactly one request is expected: the first failure ends the pass, and the
        // 300 ms sleep leaves time for any second request to show up.
        assertTrue(Host.waitUntil(10_000) { VitalSignRepository.dbQueueSize.value == 2 && server.requestCount > 0 })
        Thread.sleep(300)
        assertEquals(1, server.requestCount)
        assertEquals(listOf(false, false), sentFlags().map { it.second })
    }

    @Test
    fun cleanUpRemovesOldSentRowsOnly() {
        VitalSignRepository.discoveredServerUrl.value = ""
        val now = System.currentTimeMillis()
        // An 8-day-old sent row should be deleted, but an unsent row of the same age and a sent
        // row one day old should stay.
        queue(VitalSignEntity(timestamp = now - 8 * day, type = "vitals", value = 1f, isSent = true),
            VitalSignEntity(timestamp = now - 8 * day + 1, type = "vitals", value = 2f),
            VitalSignEntity(timestamp = now - day, type = "vitals", value = 3f, isSent = true))
        startService()

        assertTrue(Host.waitUntil(10_000) { sentFlags().size == 2 })
        assertEquals(listOf(now - 8 * day + 1 to false, now - day to true), sentFlags())
    }
}
