/*
 * Drives MonitoringPlugin end to end through the Capacitor bridge under Robolectric. Each
 * Host.call posts a message as the web layer does, and the test checks both the JSON reply and the
 * effect on VitalSignRepository or on the services Android was asked to start and stop.
 */
package de.mitevo.patientapp

import de.mitevo.patientapp.monitoring.CameraMode
import de.mitevo.patientapp.monitoring.CameraServerService
import de.mitevo.patientapp.monitoring.VitalSignRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MonitoringPluginTest {

    @After
    fun tearDown() = Host.tearDown()

    @Test
    fun webLayerReachesMonitoringThroughTheBridge() {
        val activity = Host.launch().get()
        // VitalSignRepository is a process-wide object, so the mode is reset first; that way the
        // next assertion proves the call changed it.
        VitalSignRepository.cameraMode.value = CameraMode.OFF

        val set = Host.call(activity, "Monitoring", "setCameraMode", """{"mode":"RPPG_FACE"}""")
        assertTrue(set, set.contains("\"success\":true"))
        assertEquals(CameraMode.RPPG_FACE, VitalSignRepository.cameraMode.value)

        val bad = Host.call(activity, "Monitoring", "setCameraMode", """{"mode":"XRAY"}""")
        assertTrue(bad, bad.contains("\"success\":false") && bad.contains("Unknown mode: XRAY"))
        // A rejected call leaves the previous mode in place.
        assertEquals(CameraMode.RPPG_FACE, VitalSignRepository.cameraMode.value)

        Host.call(activity, "Monitoring", "start")
        // peek leaves the intent queued; no service is created here.
        val started = shadowOf(Host.app()).peekNextStartedService()
        assertEquals(CameraServerService::class.java.name, started.component!!.className)

        VitalSignRepository.currentHeartRate.value = 71
        val status = Host.call(activity, "Monitoring", "getStatus")
        assertTrue(status, status.contains("\"heartRate\":71") && status.contains("\"cameraMode\":\"RPPG_FACE\""))

        Host.call(activity, "Monitoring", "stop")
        assertEquals(CameraServerService::class.java.name, shadowOf(Host.app()).nextStoppedService.component!!.className)
    }
}
