/*
 * Keeps shared monitoring state in one process-wide object of Compose state holders, so any
 * composable reading a value recomposes when other code assigns it a new reading, status, camera
 * setting or detection list.
 */
package de.mitevo.patientapp.monitoring

import androidx.compose.runtime.mutableStateOf

object VitalSignRepository {
    /**
     * The vital readings start at 0, so the UI cannot tell "no reading yet" from a real zero.
     */
    val currentHeartRate = mutableStateOf(0)
    val currentRespirationRate = mutableStateOf(0)
    val currentSpo2 = mutableStateOf(0)
    val currentHrv = mutableStateOf(0)
    val dbQueueSize = mutableStateOf(0)
    val detectionStatus = mutableStateOf(DetectionStatus.OFF)
    val isNightMode = mutableStateOf(false)
    val apneaAlert = mutableStateOf(false)
    val breathingType = mutableStateOf("Nase")
    val audioVolume = mutableStateOf(0f)
    val cameraMode = mutableStateOf(CameraMode.OFF)
    val cameraSource = mutableStateOf(CameraSource.FRONT)
    val externalSourceUrl = mutableStateOf("")
    val externalSourceConnected = mutableStateOf(false)
    val discoveredServerUrl = mutableStateOf("https://monitor.example")
    /**
     * This is a plain var, so changing it triggers no recomposition.
     */
    var ingestToken = ""
    val personCount = mutableStateOf(0)
    val posture = mutableStateOf("—")
    val signalQuality = mutableStateOf(0)
    val eyesOpen = mutableStateOf(true)
    val headYaw = mutableStateOf(0f)        // Kopf-Drehung
    val fallSuspect = mutableStateOf(false) // Sturz-Verdacht
    val postureSeconds = mutableStateOf(0)  // Sekunden in aktueller Haltung
    val mouthOpen = mutableStateOf(false)
    val activityLabel = mutableStateOf("")
    val boardScanActive = mutableStateOf(false)
    /**
     * The list type is read-only, so updates must assign a new list for observers to be notified.
     */
    val detectedBoards = mutableStateOf<List<BoardDetection>>(emptyList())
}
