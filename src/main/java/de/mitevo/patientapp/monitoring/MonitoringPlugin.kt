/*
 * Bridges calls from the web layer to the native monitoring. start and stop send intents for
 * CameraServerService, the setters write the web's choices into VitalSignRepository's shared
 * values or call CameraServerService's static hooks, and getStatus reads those values back as one
 * JSON snapshot. The plugin keeps no state of its own, so whatever a setter stores is what a later
 * getStatus sees. Enum options go through enumOption, which rejects the call itself when no
 * constant matches, so those methods just return.
 */
package de.mitevo.patientapp.monitoring

import android.content.Intent
import androidx.core.content.ContextCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

// ─── Capacitor Plugin ─────────────────────────────────────────────────────────

/** The web layer's way to the native monitoring: the service and VitalSignRepository. */
@CapacitorPlugin(name = "Monitoring")
class MonitoringPlugin : Plugin() {

    @PluginMethod
    fun start(call: PluginCall) {
        // Resolves as soon as the start is requested, without waiting for the service to come up;
        // MonitoringPluginTest checks only that the intent was queued.
        ContextCompat.startForegroundService(context, Intent(context, CameraServerService::class.java))
        call.resolve(JSObject())
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        context.stopService(Intent(context, CameraServerService::class.java))
        call.resolve(JSObject())
    }

    @PluginMethod
    fun setCameraMode(call: PluginCall) {
        // A missing or unknown mode has already been rejected by enumOption, so returning here
        // leaves the call with that one reply.
        val mode = call.enumOption<CameraMode>("mode") ?: return
        VitalSignRepository.cameraMode.value = mode
        call.resolve(JSObject())
    }

    @PluginMethod
    fun setCameraSource(call: PluginCall) {
        val source = call.enumOption<CameraSource>("source") ?: return
        VitalSignRepository.cameraSource.value = source
        // A missing url option stores an empty string rather than null. Source and URL are both
        // written before requestRebind is called, the same order ExternalSourceTest uses when it
        // switches streams.
        VitalSignRepository.externalSourceUrl.value = call.getString("url", "").orEmpty()
        CameraServerService.requestRebind()
        call.resolve(JSObject())
    }

    @PluginMethod
    fun setNightMode(call: PluginCall) {
        // getBoolean yields a nullable Boolean; comparing with true turns null into false.
        VitalSignRepository.isNightMode.value = call.getBoolean("enabled", false) == true
        call.resolve(JSObject())
    }

    @PluginMethod
    fun setBoardScan(call: PluginCall) {
        CameraServerService.setBoardScan(call.getBoolean("active", false) == true)
        call.resolve(JSObject())
    }

    @PluginMethod
    fun setServerUrl(call: PluginCall) {
        VitalSignRepository.discoveredServerUrl.value = call.getString("url", "").orEmpty()
        call.resolve(JSObject())
    }

    @PluginMethod
    fun getStatus(call: PluginCall) {
        val r = VitalSignRepository
        val boards = JSArray()
        for (b in r.detectedBoards.value) {
            boards.put(JSObject().put("serial", b.serial).put("code", b.code)
                .put("cx", b.cx.toDouble()).put("cy", b.cy.toDouble()).put("confidence", b.confidence.toDouble()))
        }
        // Enums go out by name, e.g. cameraMode as "RPPG_FACE", and float values are widened to
        // Double before being put.
        call.resolve(JSObject()
            .put("heartRate", r.currentHeartRate.value)
            .put("respirationRate", r.currentRespirationRate.value)
            .put("spo2", r.currentSpo2.value)
            .put("hrv", r.currentHrv.value)
            .put("dbQueueSize", r.dbQueueSize.value)
            .put("detectionStatus", r.detectionStatus.value.name)
            .put("nightMode", r.isNightMode.value)
            .put("apneaAlert", r.apneaAlert.value)
            .put("breathingType", r.breathingType.value)
            .put("audioVolume", r.audioVolume.value.toDouble())
            .put("cameraMode", r.cameraMode.value.name)
            .put("cameraSource", r.cameraSource.value.name)
            .put("externalSourceUrl", r.externalSourceUrl.value)
            .put("externalSourceConnected", r.externalSourceConnected.value)
            .put("personCount", r.personCount.value)
            .put("posture", r.posture.value)
            .put("postureSeconds", r.postureSeconds.value)
            .put("signalQuality", r.signalQuality.value)
            .put("eyesOpen", r.eyesOpen.value)
            .put("headYaw", r.headYaw.value.toDouble())
            .put("fallSuspect", r.fallSuspect.value)
            .put("mouthOpen", r.mouthOpen.value)
            .put("activity", r.activityLabel.value)
            .put("boardScanActive", r.boardScanActive.value)
            .put("detectedBoards", boards))
    }

    /** The enum constant named by option [key], or null after rejecting the call. */
    private inline fun <reified T : Enum<T>> PluginCall.enumOption(key: String): T? {
        val name = getString(key)
        // Enum names are never null, so a missing option matches nothing and is rejected as
        // "Unknown mode: null"; the rejection is sent before null is returned.
        return enumValues<T>().firstOrNull { it.name == name } ?: null.also { reject("Unknown $key: $name") }
    }
}
