package de.mitevo.patientapp.monitoring

import de.mitevo.patientapp.Host
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExternalSourceTest {
    private val stream = ServerSocket(0)
    private val server = MockWebServer()
    private val dao get() = AppDatabase.getDatabase(Host.app()).vitalSignDao()

    @Before
    fun setUp() {
        // The queue's server refuses, so rows stay queued.
        repeat(50) { server.enqueue(MockResponse().setResponseCode(503)) }
        server.start()
        VitalSignRepository.discoveredServerUrl.value = server.url("/").toString().trimEnd('/')
        VitalSignRepository.personCount.value = 0
        VitalSignRepository.currentHeartRate.value = 0
        VitalSignRepository.detectionStatus.value = DetectionStatus.OFF
        VitalSignRepository.cameraMode.value = CameraMode.RPPG_FACE
        VitalSignRepository.cameraSource.value = CameraSource.EXTERNAL_URL
        VitalSignRepository.externalSourceUrl.value = "http://localhost:${stream.localPort}/video"
    }

    @After
    fun tearDown() {
        Host.tearDown()
        stream.close()
        server.shutdown()
    }

    /** Serves an MJPEG stream, 10 frames a second, of [frame] at the time since the start. */
    private fun serve(frame: (Double) -> Int) = thread(isDaemon = true) {
        stream.accept().use { s ->
            val out = s.getOutputStream()
            out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=f\r\n\r\n".toByteArray())
            val start = System.nanoTime()
            runCatching {
                while (true) {
                    val img = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
                    val skin = frame((System.nanoTime() - start) / 1e9)
                    for (y in 0 until 120) for (x in 0 until 160) {
                        img.setRGB(x, y, if (x in 40 until 120 && y in 20 until 100) skin else 0x303040)
                    }
                    val jpeg = ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
                    out.write("--f\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray() + jpeg + "\r\n".toByteArray())
                    out.flush()
                    Thread.sleep(100)
                }
            }
        }
    }

    @Test
    fun pulsingSkinGivesTheHeartRateAndQueuesVitals() {
        // Green level pulses at 1.2 Hz, 72 a minute.
        serve { t -> 0xD08C6E + ((10 * sin(2 * PI * 1.2 * t)).toInt() shl 8) }
        Host.startService()

        assertTrue(Host.waitUntil(5_000) { VitalSignRepository.externalSourceConnected.value })
        assertTrue(Host.waitUntil(30_000) { VitalSignRepository.detectionStatus.value == DetectionStatus.ACTIVE })
        assertEquals(1, VitalSignRepository.personCount.value)
        assertTrue(Host.waitUntil(10_000) { abs(VitalSignRepository.currentHeartRate.value - 72) <= 4 })
        assertTrue(Host.waitUntil(5_000) {
            runBlocking { dao.getUnsentVitals().first() }.any { it.type == "vitals" && it.extraData!!.contains("\"heart_rate\": ") }
        })
    }

    @Test
    fun framesWithoutSkinFindNobody() {
        serve { 0x6080A0 }
        Host.startService()

        assertTrue(Host.waitUntil(10_000) { VitalSignRepository.detectionStatus.value == DetectionStatus.SEARCHING })
        assertEquals(0, VitalSignRepository.personCount.value)
        assertEquals(0, runBlocking { dao.getUnsentVitals().first() }.size)
    }
}
