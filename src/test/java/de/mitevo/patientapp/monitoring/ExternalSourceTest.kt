/*
 * Runs CameraServerService against a fake network camera. serve answers local sockets with a live
 * MJPEG stream drawn by a pixel function of time and position, and VitalSignRepository is pointed
 * at that stream through the external-URL source. The tests then poll the repository through
 * Host.waitUntil, which keeps the main looper running. The queue's server is a MockWebServer that
 * answers 503, so queued rows stay unsent and can be read back through the DAO. Per-socket
 * counters of accepted and still-open connections serve the source-switching test.
 */
package de.mitevo.patientapp.monitoring

import de.mitevo.patientapp.Host
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExternalSourceTest {
    /**
     * Port 0 lets the system pick a free port; the stream URLs are built from localPort.
     */
    private val stream = ServerSocket(0)
    private val otherStream = ServerSocket(0)
    private val server = MockWebServer()
    /**
     * A getter rather than a stored value: Host.tearDown clears AppDatabase's INSTANCE, so each
     * use fetches the current database.
     */
    private val dao get() = AppDatabase.getDatabase(Host.app()).vitalSignDao()

    @Before
    fun setUp() {
        // The queue's server refuses, so rows stay queued.
        repeat(50) { server.enqueue(MockResponse().setResponseCode(503)) }
        server.start()
        // server.url("/") ends in a slash; trimming it avoids a double slash when paths such as
        // TokenProvider's "/token" are appended.
        VitalSignRepository.discoveredServerUrl.value = server.url("/").toString().trimEnd('/')
        // The repository outlives each test, so every value the assertions read is reset here.
        VitalSignRepository.personCount.value = 0
        VitalSignRepository.currentHeartRate.value = 0
        VitalSignRepository.detectionStatus.value = DetectionStatus.OFF
        VitalSignRepository.posture.value = "—"
        VitalSignRepository.fallSuspect.value = false
        VitalSignRepository.cameraMode.value = CameraMode.RPPG_FACE
        VitalSignRepository.cameraSource.value = CameraSource.EXTERNAL_URL
        VitalSignRepository.externalSourceUrl.value = "http://localhost:${stream.localPort}/video"
    }

    @After
    fun tearDown() {
        Host.tearDown()
        stream.close()
        otherStream.close()
        server.shutdown()
    }

    /** Connections made to each stream, and those still open. */
    private val accepted = ConcurrentHashMap<ServerSocket, AtomicInteger>()
    private val open = ConcurrentHashMap<ServerSocket, AtomicInteger>()

    /**
     * Serves each connection to [socket] an MJPEG stream, 10 frames a second, of 160x120 images
     * whose pixel at (x, y) is [pixel] (seconds since the connection, x, y).
     */
    private fun serve(socket: ServerSocket = stream, pixel: (Double, Int, Int) -> Int) = thread(isDaemon = true) {
        while (true) {
            // accept throws once tearDown closes the socket, and that ends this loop.
            val s = runCatching { socket.accept() }.getOrNull() ?: break
            accepted.getOrPut(socket) { AtomicInteger() }.incrementAndGet()
            open.getOrPut(socket) { AtomicInteger() }.incrementAndGet()
            thread(isDaemon = true) {
                s.use {
                    val out = s.getOutputStream()
                    val start = System.nanoTime()
                    // Writing fails when the client disconnects; runCatching ends the loop
                    // quietly, and the open count is lowered below.
                    runCatching {
                        // A multipart/x-mixed-replace response with boundary f, where each part
                        // written below is one JPEG frame.
                        out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=f\r\n\r\n".toByteArray())
                        while (true) {
                            val img = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
                            // Time restarts for each connection, so a reconnect replays the scene
                            // from t = 0.
                            val t = (System.nanoTime() - start) / 1e9
                            for (y in 0 until 120) for (x in 0 until 160) img.setRGB(x, y, pixel(t, x, y))
                            val jpeg = ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
                            out.write("--f\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray() + jpeg + "\r\n".toByteArray())
                            out.flush()
                            // A 100 ms pause plus drawing and encoding time gives at most 10
                            // frames a second.
                            Thread.sleep(100)
                        }
                    }
                }
                open.getValue(socket).decrementAndGet()
            }
        }
    }

    /**
     * A socket that never got a connection counts as 0.
     */
    private fun connections(socket: ServerSocket) = open[socket]?.get() ?: 0

    /** [skin] in the middle of the image, the background around it. */
    private fun skinBox(x: Int, y: Int, skin: Int) = if (x in 40 until 120 && y in 20 until 100) skin else BACKGROUND

    @Test
    fun pulsingSkinGivesTheHeartRateAndQueuesVitals() {
        // pulsingSkin keeps red at 0xD0 and blue at 0x6E and moves green between 130 and 150 (0x8C
        // ± 10), so only the green channel carries the pulse.
        serve { t, x, y -> skinBox(x, y, pulsingSkin(t)) }
        Host.startService()

        assertTrue(Host.waitUntil(5_000) { VitalSignRepository.externalSourceConnected.value })
        assertTrue(Host.waitUntil(30_000) { VitalSignRepository.detectionStatus.value == DetectionStatus.ACTIVE })
        assertEquals(1, VitalSignRepository.personCount.value)
        // The pulse drawn is 72 a minute; readings from 68 to 76 pass.
        assertTrue(Host.waitUntil(10_000) { abs(VitalSignRepository.currentHeartRate.value - 72) <= 4 })
        assertTrue(Host.waitUntil(5_000) {
            // The queued row's extraData must hold a heart_rate field, written with a space after
            // the colon.
            runBlocking { dao.getUnsentVitals().first() }.any { it.type == "vitals" && it.extraData!!.contains("\"heart_rate\": ") }
        })
    }

    @Test
    fun framesWithoutSkinFindNobody() {
        // The same box as in the pulsing tests but in the constant colour 0x6080A0; the test
        // expects no person and no queued vitals.
        serve { _, x, y -> skinBox(x, y, 0x6080A0) }
        Host.startService()

        assertTrue(Host.waitUntil(10_000) { VitalSignRepository.detectionStatus.value == DetectionStatus.SEARCHING })
        assertEquals(0, VitalSignRepository.personCount.value)
        assertEquals(0, runBlocking { dao.getUnsentVitals().first() }.size)
    }

    @Test
    fun switchingTheSourceLeavesOnlyTheNewStreamConnected() {
        serve { t, x, y -> skinBox(x, y, pulsingSkin(t)) }
        serve(otherStream) { _, x, y -> skinBox(x, y, 0x6080A0) }
        Host.startService()
        assertTrue(Host.waitUntil(10_000) { VitalSignRepository.personCount.value == 1 })

        // As the plugin's setCameraSource does.
        VitalSignRepository.externalSourceUrl.value = "http://localhost:${otherStream.localPort}/video"
        CameraServerService.requestRebind()
        // The old stream's connection must close, and exactly one connection to the new stream
        // must be open.
        assertTrue(Host.waitUntil(5_000) { connections(stream) == 0 && connections(otherStream) == 1 })
        assertTrue(Host.waitUntil(5_000) {
            VitalSignRepository.detectionStatus.value == DetectionStatus.SEARCHING && VitalSignRepository.personCount.value == 0
        })
        // About 3 s of 100 ms looper runs, during which the person seen on the first stream must
        // not come back.
        repeat(30) {
            Host.waitUntil(100) { false }
            assertEquals(DetectionStatus.SEARCHING, VitalSignRepository.detectionStatus.value)
            assertEquals(0, VitalSignRepository.personCount.value)
        }

        // Rebinding with the same URL reconnects: a second connection is accepted, yet only one
        // stays open.
        CameraServerService.requestRebind()
        assertTrue(Host.waitUntil(5_000) { accepted.getValue(otherStream).get() == 2 && connections(otherStream) == 1 })
        assertTrue(VitalSignRepository.externalSourceConnected.value)
    }

    @Test
    fun uprightThenLyingFigureGivesPostureAndFallSuspect() {
        // The background alone for 4 s, then an upright figure, from 8 s on a lying one.
        serve { t, x, y ->
            when {
                // A 30 x 100 box stands for upright and then a 120 x 30 box for lying; times are
                // seconds since the stream connection.
                t in 4.0..8.0 && x in 65 until 95 && y in 10 until 110 -> FIGURE
                t > 8.0 && x in 20 until 140 && y in 45 until 75 -> FIGURE
                else -> BACKGROUND
            }
        }
        Host.startService()

        // With no figure, the posture's seconds count from the service's start.
        assertTrue(Host.waitUntil(4_000) { VitalSignRepository.postureSeconds.value in 1..4 })
        assertEquals("—", VitalSignRepository.posture.value)
        assertTrue(Host.waitUntil(8_000) { VitalSignRepository.posture.value == "stehend" })
        assertFalse(VitalSignRepository.fallSuspect.value)
        assertTrue(Host.waitUntil(8_000) { VitalSignRepository.posture.value == "liegend" })
        assertTrue(VitalSignRepository.fallSuspect.value)
        // The change to lying restarts the posture seconds, so at most 1 has passed.
        assertTrue(VitalSignRepository.postureSeconds.value <= 1)
    }

    private companion object {
        const val BACKGROUND = 0x303040
        const val FIGURE = 0xE0E0E0

        /** Skin whose green level pulses at 1.2 Hz, 72 a minute. */
        fun pulsingSkin(t: Double) = 0xD08C6E + ((10 * sin(2 * PI * 1.2 * t)).toInt() shl 8)
    }
}
