/*
 * Runs a foreground service that owns the camera, the microphone and a small embedded HTTP server
 * for patient monitoring. Frames come either from a CameraX analyzer on a single-thread executor
 * or from an external MJPEG feed read on its own thread. Both paths run the same steps: ML Kit
 * face and pose detection, average colour sampling into shared histories, and a one-second
 * vital-sign computation that writes VitalSignRepository and queues JSON rows in the local
 * database for the offline sync coroutines. The analyzer also drives board-scan blink decoding,
 * the torch and night-mode audio capture, whose loudness feeds breathing type and apnea alerts.
 * The embedded server streams the newest JPEG and hands token-checked posts to DataLogger.
 */
package de.mitevo.patientapp.monitoring

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.Image
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.PoseLandmark
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions
import fi.iki.elonen.NanoHTTPD
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

/**
 * Extends LifecycleService so that CameraX use cases and coroutines are bound to the service's own
 * lifecycle. onCreate starts every subsystem, and onDestroy stops them again.
 */
class CameraServerService : LifecycleService() {

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy. While it is null, the companion setters only
         * update their fields or the repository, and no camera rebind happens.
         */
        private var instance: CameraServerService? = null

        /**
         * Every assignment triggers a full rebind. A non-null provider adds a preview use case.
         * Null binds analysis only, so the preview disappears but analysis keeps running.
         */
        var surfaceProvider: Preview.SurfaceProvider? = null
            set(value) {
                field = value
                instance?.bindCamera()
            }

        /**
         * Rebinds with the camera source and mode currently held in VitalSignRepository. Call it
         * after changing either so that the selector, the torch and the external feed are chosen
         * again.
         */
        fun requestRebind() {
            instance?.bindCamera()
        }

        /**
         * Writes the flag that the analyzer checks on every frame. Enabling also clears the
         * decoder and the hit counts, so a new scan starts with an empty board list. Disabling
         * leaves the last list visible.
         */
        fun setBoardScan(active: Boolean) {
            VitalSignRepository.boardScanActive.value = active
            if (active) instance?.resetBoardScan()
        }
    }

    private lateinit var dataLogger: DataLogger
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * The single thread runs the analyzer, so camera frames never overlap. Fields touched only by
     * the analyzer (torch flag, scan and calculation timestamps) are accessed without locks for
     * that reason.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Counts open /stream responses. serve increments it and MjpegInputStream.close decrements it
     * once. While it is zero the analyzer skips JPEG encoding entirely.
     */
    private val activeStreamClients = AtomicInteger(0)
    /**
     * Newest camera frame as a JPEG at quality 70, or null when nobody is streaming. Volatile
     * because the analyzer writes it while HTTP threads read it.
     */
    @Volatile private var currentJpegData: ByteArray? = null
    private var mjpegServer: MjpegServer? = null

    /**
     * The red, green, blue and timestamp lists are parallel: index i in each belongs to the same
     * sample. All four are only changed while holding the lock on greenValuesHistory, which keeps
     * their lengths equal.
     */
    private val redValuesHistory = ArrayList<Double>()
    private val greenValuesHistory = ArrayList<Double>()
    private val blueValuesHistory = ArrayList<Double>()
    private val timestampsHistory = ArrayList<Long>()
    /**
     * Window size for the frequency scans. At 30 samples per second, 600 entries span about 20
     * seconds. Each add beyond the limit drops the oldest entry from all four lists.
     */
    private val maxHistorySize = 600
    /**
     * One-second tick for the camera path. The audio check sets it to the frame's nowMs, and the
     * vitals check later compares against it.
     */
    private var lastCalculationTime = 0L

    private val okHttpClient: OkHttpClient = OkHttpClient()
    /**
     * Remembers the last torch request, so enableTorch is only called when the mode crosses into
     * or out of finger mode, not on every frame.
     */
    private var isTorchEnabled = false
    private var camera: Camera? = null

    // --- Externe Quelle (MJPEG-Feed) -----------------------------------------------------
    @Volatile private var externalRunning = false
    /**
     * externalRunning together with the identity of this thread decides whether a feed loop is
     * still the current one. Both are volatile because the loop reads them from its own thread.
     */
    @Volatile private var externalThread: Thread? = null
    /**
     * Throttle timestamps for the external feed. They are touched only on the feed thread and are
     * separate from the analyzer's timestamps.
     */
    private var lastExternalFrameMs = 0L
    private var lastExternalDetectMs = 0L
    private var lastExternalVitalMs = 0L

    // --- Board-Scan -------------------------------------------------------------------
    private val blinkDecoder = BoardBlinkDecoder()
    /**
     * Maps each decoded board serial to the number of times it has been decoded since the last
     * reset. Concurrent because the companion's reset can run on another thread than the analyzer.
     */
    private val scanHits = ConcurrentHashMap<String, Int>()
    /**
     * Board scanning runs at most once per 66 ms, which is about 15 frames per second, regardless
     * of the camera frame rate.
     */
    private var lastScanFrameMs = 0L

    // --- ML Kit Live-Analysen (Gesicht + Pose, im Live-Bild) ------------------------
    private val faceDetector by lazy {
        // Fast mode with classification (eye-open probabilities) and all contours (lip points used
        // for mouth detection). Faces narrower than 0.12 of the image width are ignored.
        FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                .setMinFaceSize(0.12f)
                .build()
        )
    }
    private val poseDetector by lazy {
        // Stream mode lets the detector use earlier results when tracking consecutive frames.
        PoseDetection.getClient(
            PoseDetectorOptions.Builder()
                .setDetectorMode(PoseDetectorOptions.STREAM_MODE)
                .build()
        )
    }
    /**
     * Each flag is set just before a detector call and cleared in its complete listener. New
     * detection only starts when both are false, so at most one face and one pose request are in
     * flight.
     */
    @Volatile private var faceBusy = false
    @Volatile private var poseBusy = false
    /**
     * Last camera-path detection start. faceRoiFrac below holds the largest face's box as
     * fractions of the detected bitmap (0..1), or null when the last result had no face.
     */
    @Volatile private var lastDetectTimeMs = 0L
    // Gesichts-ROI (relativ) fuer gezielte rPPG-Mittelung, gesetzt von den ML-Kit-Callbacks.
    @Volatile private var faceRoiFrac: android.graphics.RectF? = null
    /**
     * postureCurrent is the last classified posture, and postureSinceMs is when it last changed.
     * Together they give postureSeconds and the upright-to-lying fall check.
     */
    private var postureCurrent = "—"
    private var postureSinceMs = System.currentTimeMillis()
    private var lastPostureForFall = "—"

    private var audioRecord: AudioRecord? = null
    /**
     * 16 kHz mono 16-bit PCM. sampleRate is also the time base for the audio DFT, so the analysed
     * frequencies depend on it.
     */
    private val sampleRate = 16000
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    @Volatile private var isAudioRecording = false
    private var audioThread: Thread? = null
    /**
     * Stays 0 until the first loud chunk, so no apnea can be reported before any breathing sound
     * has been heard.
     */
    private var lastSnoreOrAtemTime = 0L
    /**
     * Start of the current quiet stretch. It is reset to 0 whenever a loud chunk arrives.
     */
    private var silenceStartTime = 0L

    /**
     * Both coroutines run on the IO dispatcher inside lifecycleScope, so they are cancelled when
     * the service is destroyed. The queue loop receives this service, which exposes
     * trySendToServer.
     */
    private fun setupOfflineSync() {
        val db = AppDatabase.getDatabase(this)
        val dao = db.vitalSignDao()

        // Warteschlange abarbeiten (OfflineSync.kt): ungesendete Eintraege der Reihe nach senden
        lifecycleScope.launch(Dispatchers.IO) { collectUnsentVitals(dao, this@CameraServerService) }
        lifecycleScope.launch(Dispatchers.IO) { clearOldSentDataPeriodically(dao) }
    }

    /**
     * Turns OkHttp's asynchronous callback into a suspend result. An empty server URL resumes with
     * false at once. Otherwise TrySendCallback receives the continuation and decides the outcome.
     * The request body is the stored extraData JSON, or an empty string when it is null.
     */
    internal suspend fun trySendToServer(vital: VitalSignEntity): Boolean = suspendCancellableCoroutine { continuation ->
        val url = VitalSignRepository.discoveredServerUrl.value
        if (url.isEmpty()) {
            continuation.resume(false)
            return@suspendCancellableCoroutine
        }
        // A URL naming the cloud host is replaced by the fixed cloud ingest endpoint with the
        // ingest token as a query parameter. Any other URL is treated as a local server, where
        // alerts and vitals go to different paths.
        val isCloud = url.contains("cloud.patientmonitor.example")
        val requestUrl = if (isCloud) {
            "https://cloud.patientmonitor.example/ingest.php?token=${VitalSignRepository.ingestToken}"
        } else {
            if (vital.type == "alert") "$url/alerts/ingest" else "$url/vitals"
        }
        
        val request = Request.Builder()
            .url(requestUrl)
            .post(vital.extraData.orEmpty().toRequestBody("application/json".toMediaType()))
            .build()

        // enqueue returns immediately, and the coroutine stays suspended until the callback
        // resumes it.
        okHttpClient.newCall(request).enqueue(TrySendCallback(continuation))
    }

    /**
     * Only writes a row to the local database; the send happens later through the offline sync
     * loop. The timestamp is taken at queue time, and value holds the heart rate or the apnea
     * duration, depending on the caller.
     */
    private fun queueVital(type: String, value: Float, json: String) {
        val entity = VitalSignEntity(
            timestamp = System.currentTimeMillis(),
            type = type,
            value = value,
            extraData = json
        )
        lifecycleScope.launch(Dispatchers.IO) {
            val db = AppDatabase.getDatabase(applicationContext)
            db.vitalSignDao().insert(entity)
        }
    }

    /**
     * instance is set first so companion calls work as soon as possible. The service is promoted
     * to foreground before the camera and server start.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        Timber.i("CameraServerService started")

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "PatientApp::CameraServerWakeLock"
        )
        // A partial wake lock with no timeout keeps the CPU running with the screen off until
        // onDestroy releases it.
        wl.acquire()
        wakeLock = wl

        dataLogger = DataLogger(this)
        // The URL and token are copied once at creation, so later changes in the repository do not
        // reach this DataLogger.
        dataLogger.cloudUrl = VitalSignRepository.discoveredServerUrl.value
        dataLogger.cloudToken = VitalSignRepository.ingestToken
        
        setupOfflineSync()

        // Promotes the service with the camera and microphone types before the camera is bound and
        // audio can start.
        startForegroundService()
        startCameraAndServer()
    }

    private fun startCameraAndServer() {
        bindCamera()
        startMjpegServer()
    }

    /**
     * Any previous server is stopped first so that port 8080 is free again. If start throws, the
     * error is only logged and mjpegServer keeps the instance that never became alive. Stream
     * readers check isAlive and end at once in that case.
     */
    private fun startMjpegServer() {
        if (mjpegServer != null) {
            try {
                mjpegServer?.stop()
            } catch (e: Exception) {
                Timber.w("Fehler beim Stoppen des alten Servers: ${e.message}")
            }
            mjpegServer = null
        }
        try {
            mjpegServer = MjpegServer(8080)
            // The second argument false makes NanoHTTPD run its threads as non-daemon threads.
            mjpegServer?.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
            Timber.i("MjpegServer erfolgreich auf Port 8080 gestartet")
        } catch (e: Exception) {
            Timber.e("Fehler beim Starten des MjpegServer auf Port 8080: ${e.message}")
        }
    }

    /**
     * Each call builds a fresh analysis and preview use case and calls unbindAll before binding,
     * so repeated calls replace the earlier binding instead of adding to it. The binding runs on
     * the main executor once the provider future completes.
     */
    private fun bindCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            val provider = cameraProviderFuture.get()

            // Keep-only-latest drops frames while the analyzer is still busy, so slow steps such
            // as ML Kit conversion reduce throughput rather than build a backlog.
            val imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()

            imageAnalysis.setAnalyzer(executor) { imageProxy ->
                try {
                    // Returning here still reaches the finally block, so the proxy is closed even
                    // without an image.
                    val image = imageProxy.image ?: return@setAnalyzer
                    
                    // Encoding happens only while at least one stream client is connected.
                    // Otherwise the cached JPEG is cleared, so POSTs logged meanwhile carry no
                    // image.
                    if (activeStreamClients.get() > 0) {
                        try {
                            val nv21 = YUV_420_888toNV21(image)
                            val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
                            val out = ByteArrayOutputStream()
                            yuvImage.compressToJpeg(Rect(0, 0, image.width, image.height), 70, out)
                            currentJpegData = out.toByteArray()
                        } catch (e: Exception) {
                            Timber.w("JPEG conversion failed: ${e.message}")
                        }
                    } else {
                        currentJpegData = null
                    }

                    val currentMode = VitalSignRepository.cameraMode.value
                    
                    // Torch changes follow the mode on every frame. With no bound camera, as in
                    // external mode, the calls do nothing but the flag still changes.
                    if (currentMode == CameraMode.PPG_FINGER && !isTorchEnabled) {
                        camera?.cameraControl?.enableTorch(true)
                        isTorchEnabled = true
                    } else if (currentMode != CameraMode.PPG_FINGER && isTorchEnabled) {
                        camera?.cameraControl?.enableTorch(false)
                        isTorchEnabled = false
                    }

                    if (currentMode == CameraMode.OFF) {
                        VitalSignRepository.detectionStatus.value = DetectionStatus.OFF
                    }

                    val nowMs = System.currentTimeMillis()

                    // Board-Scan: Helligkeitsschwerpunkt + Blink-Dekodierung.
                    if (VitalSignRepository.boardScanActive.value &&
                        nowMs - lastScanFrameMs >= 66L) {
                        // The timestamp is updated before processing, so a frame that throws still
                        // counts toward the 66 ms throttle.
                        lastScanFrameMs = nowMs
                        try { processBoardScanFrame(image, nowMs) } catch (e: Exception) {
                            Timber.w("BoardScan: ${e.message}")
                        }
                    }

                    // Audio Management
                    if (nowMs - lastCalculationTime >= 1000) {
                        // The audio check runs at most once per second, and so does the vitals
                        // computation, because both share this timestamp.
                        lastCalculationTime = nowMs
                        try { manageAudioRecording() } catch (e: Exception) { Timber.w("Audio management error: ${e.message}") }
                    }

                    // rPPG-Pipeline (Herzfrequenz, Atmung, Analysen)
                    if (currentMode != CameraMode.OFF) {
                        // Runs in any mode other than OFF, which includes face and finger mode.
                        try {
                            // ML Kit Live-Analysen alle ~1 s auf dem Bitmap dieses Frames
                            // (Gesicht: Anwesenheit/Augen/Kopf/Mund; Pose: Haltung/Sturzverdacht).
                            if (nowMs - lastDetectTimeMs > 1000L && !faceBusy && !poseBusy) {
                                lastDetectTimeMs = nowMs
                                // Converting to a half-resolution bitmap costs a JPEG round trip.
                                // This is why detection is throttled rather than run per frame.
                                val bmp = imageToBitmap(image)
                                if (bmp != null) runDetectors(bmp)
                            }
                            val rgb = calculateAverageRGB(image)
                            // The all-zero result for a too-small box or unreadable planes is
                            // rejected here, so it never enters the history.
                            if (rgb[0] > 0.0) {
                                synchronized(greenValuesHistory) {
                                    redValuesHistory.add(rgb[0])
                                    greenValuesHistory.add(rgb[1])
                                    blueValuesHistory.add(rgb[2])
                                    // The timestamp is read again here rather than reusing nowMs.
                                    // The frequency scans use these real times, so uneven frame
                                    // spacing is taken into account.
                                    timestampsHistory.add(System.currentTimeMillis())

                                    // At most one entry is removed, because each call adds exactly
                                    // one entry.
                                    if (greenValuesHistory.size > maxHistorySize) {
                                        redValuesHistory.removeAt(0)
                                        greenValuesHistory.removeAt(0)
                                        blueValuesHistory.removeAt(0)
                                        timestampsHistory.removeAt(0)
                                    }
                                }

                            // Atmungserkennung bei aktiver Kamerawahrnehmung
                            if (currentMode == CameraMode.RPPG_FACE) {
                                // Face mode copies the last mouth-open result into breathingType.
                                // The audio thread writes the same field in night mode, so
                                // whichever writes last is shown.
                                val persons = VitalSignRepository.personCount.value
                                if (persons >= 1) {
                                    VitalSignRepository.breathingType.value = if (VitalSignRepository.mouthOpen.value) "Mund" else "Nase"
                                }
                            }

                            // Vitalwerte + Analysen einmal je Sekunde, im Frame des 1-s-Takts oben
                            if (nowMs == lastCalculationTime) {
                                computeVitalsAndSend()
                            }
                            }
                        } catch (e: Exception) {
                            Timber.w("Vital extraction error: ${e.message}")
                        }
                    } else {
                        // Clearing on OFF makes the scans refill their windows after a restart.
                        // Heart rate needs 60 new samples and HRV 150 before they report anything.
                        synchronized(greenValuesHistory) {
                            redValuesHistory.clear()
                            greenValuesHistory.clear()
                            blueValuesHistory.clear()
                            timestampsHistory.clear()
                        }
                        VitalSignRepository.currentHeartRate.value = 0
                        VitalSignRepository.currentRespirationRate.value = 0
                        VitalSignRepository.currentSpo2.value = 0
                        VitalSignRepository.currentHrv.value = 0
                        // breathingType keeps the audio result in night mode. Otherwise it falls
                        // back to nose.
                        if (!VitalSignRepository.isNightMode.value) VitalSignRepository.breathingType.value = "Nase"
                    }
                } catch (e: Exception) {
                    Timber.e("Frame processing error: ${e.message}")
                } finally {
                    // CameraX stops delivering new frames to the analyzer until each proxy is
                    // closed, so this runs on every exit path.
                    imageProxy.close()
                }
            }

            val previewUseCase = Preview.Builder()
                .build()

            // surfaceProvider is read once so that the check and the binding use the same provider
            // even if the companion field changes meanwhile.
            val sp = surfaceProvider
            val hasSurfaceProvider = sp != null
            if (sp != null) {
                previewUseCase.setSurfaceProvider(sp)
            }

            try {
                // unbindAll runs before either branch, so switching to the external feed also
                // releases the camera.
                provider.unbindAll()
                val source = VitalSignRepository.cameraSource.value
                // In external mode no camera is bound and the analyzer never runs. The feed thread
                // feeds onExternalJpeg instead, which throttles on its own.
                if (source == CameraSource.EXTERNAL_URL) {
                    // Keine echte Kamera gebunden – Frames kommen ueber startExternalSource()
                    // von einem MJPEG-Stream, der weiterhin alle Bearbeitungen durchlaeuft.
                    camera = null
                    isTorchEnabled = false
                    startExternalSource()
                } else {
                    stopExternalSource()
                    val selector = cameraSelectorFor(source)
                    camera = if (hasSurfaceProvider) {
                        provider.bindToLifecycle(this, selector, previewUseCase, imageAnalysis)
                    } else {
                        provider.bindToLifecycle(this, selector, imageAnalysis)
                    }

                    // Torch nur bei nativer Rueckkamera im Finger-Modus
                    val initialMode = VitalSignRepository.cameraMode.value
                    // The initial torch state is set right after binding, because the analyzer
                    // only changes the torch when the mode changes against isTorchEnabled.
                    if (initialMode == CameraMode.PPG_FINGER && source == CameraSource.BACK) {
                        camera?.cameraControl?.enableTorch(true)
                        isTorchEnabled = true
                    } else {
                        camera?.cameraControl?.enableTorch(false)
                        isTorchEnabled = false
                    }
                }
            } catch (e: Exception) {
                // The fallback binds the default back camera with analysis only, without the
                // preview. The source stored in the repository stays unchanged, so the next rebind
                // tries the failing source again.
                Timber.e("bindCamera: ${e.message}")
                // Faellt z.B. eine nicht angeschlossene UVC-Cam herunter, auf die Rueckkamera zurueckfallen
                if (VitalSignRepository.cameraSource.value != CameraSource.BACK) {
                    // Only reached when the failed source was not BACK. A failure of the back
                    // camera itself is just logged.
                    try {
                        provider.unbindAll()
                        camera = provider.bindToLifecycle(this,
                            CameraSelector.DEFAULT_BACK_CAMERA, imageAnalysis)
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                    }
                }
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Creating a channel that already exists leaves it in place, so repeated starts are harmless.
     * Low importance keeps the persistent notification silent.
     */
    private fun startForegroundService() {
        val channelId = "PatientMonitoringChannel"
        val channel = NotificationChannel(
            channelId,
            "Patient Monitoring",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)

        val notification: Notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("HealthApp Monitoring")
            .setContentText("Hintergrundüberwachung ist aktiv")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and later the foreground types declare camera and microphone access. Older
            // versions take the plain overload.
            startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(2, notification)
        }
    }

    /**
     * super.onDestroy moves the lifecycle to destroyed, which also releases the CameraX use cases
     * bound to it. The audio thread is joined for at most one second, and executor.shutdown lets
     * the running frame finish.
     */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
        wakeLock?.let {
            if (it.isHeld) it.release()
        }
        wakeLock = null
        stopAudioRecording()
        stopExternalSource()
        mjpegServer?.stop()
        executor.shutdown()
    }

    /**
     * Binding is not supported, so null is returned. The super call is still made because
     * LifecycleService dispatches its own lifecycle events from it.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return null
    }

    /**
     * EXTERNAL_URL also lands in the else branch, but bindCamera handles that source earlier and
     * never calls this for it.
     */
    private fun cameraSelectorFor(source: CameraSource): CameraSelector = when (source) {
        CameraSource.FRONT -> CameraSelector.DEFAULT_FRONT_CAMERA
        CameraSource.EXTERNAL_UVC -> CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_EXTERNAL).build()
        else -> CameraSelector.DEFAULT_BACK_CAMERA
    }

    // =====================================================================================
    // Externe Quelle (MJPEG-over-HTTP)
    // =====================================================================================

    private fun startExternalSource() {
        // An empty URL returns without starting anything, so the feed stays off and
        // externalSourceConnected keeps its last value. A running feed is stopped before the new
        // thread is stored, and the thread is stored before start so its loop sees itself as
        // current.
        val url = VitalSignRepository.externalSourceUrl.value.trim()
        if (url.isEmpty()) return
        if (externalRunning) stopExternalSource()
        externalRunning = true
        val t = Thread({ runExternalLoop(url) }, "ExternalMjpegSource")
        externalThread = t
        t.start()
        Timber.i("Externe Quelle startet: $url")
    }

    /**
     * Clearing the flag and the reference ends the loop at its next current() check. The interrupt
     * mainly wakes the 1.5 s reconnect sleep.
     */
    private fun stopExternalSource() {
        externalRunning = false
        try { externalThread?.interrupt() } catch (_: Exception) {}
        externalThread = null
        VitalSignRepository.externalSourceConnected.value = false
    }

    /** Verbindet sich auf den MJPEG-Stream und gibt jedes vollstaendige JPEG-Frame
     *  an onExternalJpeg weiter; bei Abbruch wird nach kurzer Pause neu verbunden.
     *  Endet, sobald dieser Thread nicht mehr die aktuelle externe Quelle ist. */
    private fun runExternalLoop(url: String) {
        // The identity check lets an old thread stop after a restart, even though externalRunning
        // has been set back to true for the new thread.
        val current = { externalRunning && externalThread === Thread.currentThread() }
        while (current()) {
            try {
                val req = Request.Builder().url(url).build()
                // execute blocks this thread until the response headers arrive. use closes the
                // response when the read loop ends or throws.
                okHttpClient.newCall(req).execute().use { resp ->
                    val body = resp.body ?: return@use
                    // A 64 KiB buffer makes the byte-by-byte reads below cheap.
                    val bis = BufferedInputStream(body.byteStream(), 65536)
                    VitalSignRepository.externalSourceConnected.value = true
                    val buf = ByteArrayOutputStream(131072)
                    var inFrame = false
                    var prev = -1
                    while (current()) {
                        val b = bis.read()
                        if (b < 0) break
                        if (!inFrame) {
                            // Bytes outside a frame, such as multipart headers and boundaries, are
                            // skipped until the FF D8 start marker appears. Both marker bytes are
                            // written back because the FF was read before the frame began.
                            if (prev == 0xFF && b == 0xD8) { // JPEG-SOI gefunden
                                inFrame = true
                                buf.reset()
                                buf.write(0xFF); buf.write(0xD8)
                            }
                        } else {
                            buf.write(b)
                            // The frame runs from FF D8 up to and including FF D9, so each buffer
                            // handed on is one complete JPEG.
                            if (prev == 0xFF && b == 0xD9) { // JPEG-EOI -> Frame komplett
                                inFrame = false
                                // Processing runs synchronously on this thread, so slow processing
                                // slows reading. Frames that arrive meanwhile pile up in the
                                // stream.
                                onExternalJpeg(buf.toByteArray())
                            }
                        }
                        prev = b
                    }
                }
            } catch (e: Exception) {
                Timber.w("Externe Quelle Fehler: ${e.message}")
            }
            // A stopped feed exits without a pause. Otherwise a failure or end of stream marks the
            // feed disconnected and waits 1.5 s before reconnecting.
            if (!current()) break
            VitalSignRepository.externalSourceConnected.value = false
            try { Thread.sleep(1500) } catch (_: Exception) {}
        }
    }

    /**
     * Frames closer than 150 ms to the last accepted one are dropped, which caps the feed at about
     * 6.7 frames per second. Sample size 2 halves both dimensions, for example 1280x720 becomes
     * 640x360.
     */
    private fun onExternalJpeg(jpeg: ByteArray) {
        if (VitalSignRepository.cameraMode.value == CameraMode.OFF) return
        val now = System.currentTimeMillis()
        // Ziel ~6-7 fps nutzen, damit die Pipeline nicht ueberlastet wird
        if (now - lastExternalFrameMs < 150) return
        lastExternalFrameMs = now

        val bmp = try {
            val opts = android.graphics.BitmapFactory.Options().apply { inSampleSize = 2 }
            android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts)
        } catch (_: Exception) { null } ?: return

        // ML-Kit-Analysen (Gesicht/Pose) wie beim Kamera-Feed
        if (now - lastExternalDetectMs > 1000L && !faceBusy && !poseBusy) {
            // Uses its own timestamp but the shared busy flags, so camera and feed detections
            // cannot overlap.
            lastExternalDetectMs = now
            runDetectors(bmp)
        }

        val rgb = averageRgbFromBitmap(bmp)
        if (rgb[1] > 0.0) {
            synchronized(greenValuesHistory) {
                redValuesHistory.add(rgb[0])
                greenValuesHistory.add(rgb[1])
                blueValuesHistory.add(rgb[2])
                timestampsHistory.add(now)
                if (greenValuesHistory.size > maxHistorySize) {
                    redValuesHistory.removeAt(0)
                    greenValuesHistory.removeAt(0)
                    blueValuesHistory.removeAt(0)
                    timestampsHistory.removeAt(0)
                }
            }
        }

        // Vitalwerte im ~1-s-Takt berechnen (gleich wie beim Kamera-Feed)
        if (now - lastExternalVitalMs >= 1000L) {
            // The feed keeps a separate one-second tick, because the analyzer's tick never fires
            // while the feed is active.
            lastExternalVitalMs = now
            computeVitalsAndSend()
        }
    }

    /** Durchschnitts-RGB eines Bitmaps (ROI wie bei der Kamera: Mitte oder Gesichtsfokus). */
    private fun averageRgbFromBitmap(bmp: Bitmap): DoubleArray {
        // Picks the same sampling box as calculateAverageRGB, using ARGB pixels instead of YUV
        // planes. Example for 640x360 with no face: box 120, start (260,120). With a face at
        // fractions 0.4–0.6 across and 0.2–0.6 down, the face is 128x144 px, the box is 76 px and
        // the start is (282,106).
        val w = bmp.width
        val h = bmp.height
        // Bitmaps under 8 px in either side give zeros, which the caller's green-channel check
        // then discards.
        if (w < 8 || h < 8) return doubleArrayOf(0.0, 0.0, 0.0)
        var boxSize = minOf(120, minOf(w, h))
        var startX = maxOf(0, (w - boxSize) / 2)
        var startY = maxOf(0, (h - boxSize) / 2)
        val roi = faceRoiFrac
        if (roi != null) {
            val cx = (((roi.left + roi.right) / 2f) * w).toInt()
            val cy = (((roi.top + roi.bottom) / 2f) * h).toInt()
            val fw = (roi.right - roi.left) * w
            val fh = (roi.bottom - roi.top) * h
            boxSize = (minOf(fw, fh) * 0.6f).toInt().coerceIn(20, minOf(w, h))
            startX = (cx - boxSize / 2).coerceIn(0, maxOf(0, w - boxSize))
            startY = (cy - boxSize / 2).coerceIn(0, maxOf(0, h - boxSize))
        }
        var r = 0.0; var g = 0.0; var b = 0.0; var count = 0
        val step = 3
        // Every third pixel in both directions is sampled. A 120 px box therefore reads 40 x 40 =
        // 1600 pixels.
        for (y in startY until minOf(startY + boxSize, h) step step) {
            var x = startX
            while (x < minOf(startX + boxSize, w)) {
                val p = bmp.getPixel(x, y)
                // getPixel returns packed ARGB, so the shifts extract red, green and blue, and
                // alpha is ignored.
                r += (p ushr 16) and 0xFF
                g += (p ushr 8) and 0xFF
                b += p and 0xFF
                count++
                x += step
            }
        }
        return if (count > 0) doubleArrayOf(r / count, g / count, b / count) else doubleArrayOf(0.0, 0.0, 0.0)
    }

    // =====================================================================================
    // Board-Scan (Blink-Dekodierung)
    // =====================================================================================

    /** Ermittelt den Helligkeitsschwerpunkt des Frames (Y-Ebene) und fuettert den Decoder. */
    private fun processBoardScanFrame(image: Image, now: Long) {
        // Makes two passes over the Y plane with a 6 px stride. The first finds the brightest
        // luma, and the second averages the positions of pixels at or above the threshold. The
        // count of bright samples goes to the decoder as the sample's intensity.
        val w = image.width
        val h = image.height
        val yPlane = image.planes[0]
        val yBuf = yPlane.buffer
        val rowStride = yPlane.rowStride
        var sumX = 0.0; var sumY = 0.0; var cnt = 0
        var maxV = 0
        val capacity = yBuf.capacity()
        val step = 6 // schnelle Abtastung
        // 1. Helligkeits-Maximum finden (Basishelligkeit adaptiv)
        var y = 0
        // Only the sampled pixels count toward the maximum, so a light source smaller than 6 px
        // can fall between samples.
        while (y < h) {
            val base = y * rowStride
            var x = 0
            while (x < w) {
                // In YUV_420_888 the Y plane has a pixel stride of 1, so the row offset plus x
                // addresses the pixel. The capacity check guards the last row, which may be
                // shorter than the row stride.
                val idx = base + x
                if (idx in 0 until capacity) {
                    val v = yBuf.get(idx).toInt() and 0xFF
                    if (v > maxV) maxV = v
                }
                x += step
            }
            y += step
        }
        // The threshold follows the brightest sample but never drops below 150. For example, a
        // maximum of 240 gives 215, while a maximum of 160 gives 150.
        val threshold = maxOf(150, maxV - 25)
        // 2. Schwerpunkt der hellen Pixel
        y = 0
        while (y < h) {
            val base = y * rowStride
            var x = 0
            while (x < w) {
                val idx = base + x
                if (idx in 0 until capacity) {
                    val v = yBuf.get(idx).toInt() and 0xFF
                    if (v >= threshold) { sumX += x; sumY += y; cnt++ }
                }
                x += step
            }
            y += step
        }
        // When nothing reaches the threshold (maximum below 150), a dark sample at the frame
        // centre is still pushed, so the decoder sees off phases of a blink as well.
        if (cnt <= 0) {
            blinkDecoder.lastCx = 0.5f; blinkDecoder.lastCy = 0.5f
            blinkDecoder.pushSample(now, 0f, false)?.let { onBoardDetected(it) }
            return
        }
        val cx = (sumX / cnt / w).toFloat().coerceIn(0f, 1f)
        val cy = (sumY / cnt / h).toFloat().coerceIn(0f, 1f)

        // Weiss vs. Farbe unterscheiden:
        val white = isRegionWhite(image, (sumX / cnt).toInt(), (sumY / cnt).toInt())
        // The normalised centroid is stored just before the sample is pushed. The white check
        // above takes pixel coordinates instead.
        blinkDecoder.lastCx = cx; blinkDecoder.lastCy = cy
        blinkDecoder.pushSample(now, cnt.toFloat(), white)?.let { onBoardDetected(it) }
    }

    /** Liegt um (px,py) eine (fast) weisse Flaeche, d.h. sind die UV-Werte nahezu neutral? */
    private fun isRegionWhite(image: Image, px: Int, py: Int): Boolean {
        // Checks a 5 x 5 grid (offsets -8, -4, 0, 4, 8) of chroma around the point, with
        // coordinates clamped at the frame edge. Chroma is read at half coordinates because of
        // 4:2:0 subsampling. For example, U=140 and V=120 give 12 + 8 = 20, under 28, so the
        // region counts as white. Any exception returns false.
        return try {
            val w = image.width; val h = image.height
            val uPlane = image.planes[1]; val vPlane = image.planes[2]
            val uBuf = uPlane.buffer; val vBuf = vPlane.buffer
            val uRs = uPlane.rowStride; val vRs = vPlane.rowStride
            val uPs = uPlane.pixelStride; val vPs = vPlane.pixelStride
            val uCap = uBuf.capacity(); val vCap = vBuf.capacity()
            var colorDeviation = 0.0; var c = 0
            val r = 8
            var dy = -r
            while (dy <= r) {
                var dx = -r
                while (dx <= r) {
                    val x = (px + dx).coerceIn(0, w - 1)
                    val yy = (py + dy).coerceIn(0, h - 1)
                    val ux = x / 2; val uy = yy / 2
                    val ui = (ux * uPs) + (uy * uRs)
                    val vi = (ux * vPs) + (uy * vRs)
                    if (ui in 0 until uCap && vi in 0 until vCap) {
                        val u = (uBuf.get(ui).toInt() and 0xFF) - 128
                        val v = (vBuf.get(vi).toInt() and 0xFF) - 128
                        colorDeviation += abs(u) + abs(v)
                        c++
                    }
                    dx += 4
                }
                dy += 4
            }
            c > 0 && (colorDeviation / c) < 28.0
        } catch (_: Exception) { false }
    }

    /**
     * Runs on the analyzer thread for each decoded board. The whole list is rebuilt from scanHits
     * on every call, so boards seen earlier stay listed with their count.
     */
    private fun onBoardDetected(det: BoardDetection) {
        // Treffer pro Board zaehlen
        val hits = (scanHits[det.serial] ?: 0) + 1
        scanHits[det.serial] = hits
        val prev = VitalSignRepository.detectedBoards.value
        // Liste ueber alle gesehenen Boards -> UI
        val list = scanHits.entries.sortedWith(EntryKeyComparator()).map { (serial, count) ->
            val code = serial[0].code - 'a'.code + 1
            // Position des aktuell erkannten Boards uebernehmen, sonst bisherige Position behalten
            val known = if (serial == det.serial) det else prev.firstOrNull { it.serial == serial }
            // The board just decoded takes its new position. Others keep the position from the
            // previous list, falling back to this detection's position when they have none.
            val cx = known?.cx ?: det.cx
            val cy = known?.cy ?: det.cy
            // Confidence rises by a third per hit and caps at 1. One hit gives 0.33, and three or
            // more give 1.0.
            val confidence = minOf(1f, count / 3f)
            BoardDetection(serial, code, cx, cy, confidence)
        }
        VitalSignRepository.detectedBoards.value = list
        Timber.i("Board erkannt: ${det.serial} hits=$hits")
    }

    /**
     * Can be called from the companion on the caller's thread. The concurrent map makes clearing
     * it alongside analyzer updates possible.
     */
    private fun resetBoardScan() {
        blinkDecoder.reset()
        scanHits.clear()
        VitalSignRepository.detectedBoards.value = emptyList()
    }

    /** Wandelt das YUV-Frame in ein Bitmap halber Aufloesung um. */
    private fun imageToBitmap(image: Image): Bitmap? {
        // Quality 60 with sample size 2 halves both sides, for example 640x480 becomes 320x240. ML
        // Kit therefore works on a smaller image than the colour sampling uses. Returns null on
        // any failure.
        return try {
            val nv21 = YUV_420_888toNV21(image)
            val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
            val out = ByteArrayOutputStream()
            yuvImage.compressToJpeg(Rect(0, 0, image.width, image.height), 60, out)
            val bytes = out.toByteArray()
            val opts = android.graphics.BitmapFactory.Options().apply { inSampleSize = 2 }
            android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        } catch (e: Exception) {
            Timber.w("imageToBitmap: ${e.message}"); null
        }
    }

    /** ML-Kit-Bild-Analysen (Gesicht + Pose) auf dem aktuellen Frame ausfuehren. */
    private fun runDetectors(bitmap: Bitmap) {
        // Both detectors share one InputImage with rotation 0, so the frame is analysed as
        // delivered, without device rotation. The task listeners run later, after this method has
        // returned.
        val bw = bitmap.width.toFloat(); val bh = bitmap.height.toFloat()
        val input = InputImage.fromBitmap(bitmap, 0)

        // Gesicht
        faceBusy = true
        // personCount is the number of faces found. The largest face by box area is the one used
        // for the ROI and every face measurement.
        faceDetector.process(input)
            .addOnSuccessListener { faces ->
                VitalSignRepository.personCount.value = faces.size
                // maxByOrNull gives null for an empty list, which leads to the branch that clears
                // the ROI and sets quality to 0.
                val f = faces.maxByOrNull { it.boundingBox.width() * it.boundingBox.height() }
                if (f != null && bw > 0 && bh > 0) {
                    val box = f.boundingBox
                    val l = (box.left / bw).coerceIn(0f, 1f)
                    val t = (box.top / bh).coerceIn(0f, 1f)
                    val r = (box.right / bw).coerceIn(0f, 1f)
                    val b = (box.bottom / bh).coerceIn(0f, 1f)
                    // Stored as fractions of the bitmap size, so the same ROI scales to the
                    // full-size camera Image and to half-size feed bitmaps.
                    faceRoiFrac = android.graphics.RectF(l, t, r, b)
                    // Signalqualitaet aus der relativen Gesichtsgroesse
                    VitalSignRepository.signalQuality.value = (((r - l) * (b - t)) * 600f).toInt().coerceIn(0, 100)
                    // Augen
                    val probs = listOfNotNull(f.leftEyeOpenProbability, f.rightEyeOpenProbability)
                    // Either probability can be null. Only the present values are averaged, and
                    // the flag keeps its old value when both are missing.
                    if (probs.isNotEmpty()) VitalSignRepository.eyesOpen.value = probs.average() > 0.4
                    // Kopfrichtung (Y-Achse = links/rechts)
                    VitalSignRepository.headYaw.value = f.headEulerAngleY
                    // Mund auf? (Kontur: Oberlippe vs. Unterlippe Abstand in Gesichtshoehe)
                    VitalSignRepository.mouthOpen.value = mouthOpenFromContour(f, box.height().toFloat())
                } else {
                    faceRoiFrac = null
                    VitalSignRepository.signalQuality.value = 0
                }
            }
            .addOnFailureListener { e -> Timber.w("Face: ${e.message}") }
            .addOnCompleteListener { faceBusy = false }

        // Pose -> Haltung + Sturzverdacht
        poseBusy = true
        poseDetector.process(input)
            .addOnSuccessListener { pose -> updatePosture(classifyPosture(pose)) }
            .addOnFailureListener { e -> Timber.w("Pose: ${e.message}") }
            .addOnCompleteListener { poseBusy = false }
    }

    /**
     * Compares the mean y of the inner upper-lip and inner lower-lip contour points. The mouth
     * counts as open when the gap exceeds 6% of the face box height, for example 12 px for a 200
     * px face. Missing contours give false.
     */
    private fun mouthOpenFromContour(face: Face, faceH: Float): Boolean {
        val top = face.getContour(FaceContour.UPPER_LIP_BOTTOM)?.points
        val bot = face.getContour(FaceContour.LOWER_LIP_TOP)?.points
        if (top.isNullOrEmpty() || bot.isNullOrEmpty() || faceH <= 0f) return false
        val topY = top.map { it.y }.average()
        val botY = bot.map { it.y }.average()
        return (botY - topY) > faceH * 0.06
    }

    /**
     * Runs in the pose success listener. postureSeconds is refreshed on every result, while
     * postureSinceMs only moves when the label changes.
     */
    private fun updatePosture(p: String) {
        VitalSignRepository.posture.value = p
        val now = System.currentTimeMillis()
        if (p != postureCurrent) {
            // Sturzverdacht: vorher stehend/sitzend, jetzt horizontal.
            if (p == "liegend" && (postureCurrent == "stehend" || postureCurrent == "sitzend")) {
                // Set only on a change from standing or sitting to lying. A change from "—" to
                // lying does not set it. Any non-lying label, including "—", clears it, and it
                // stays set while the person keeps lying.
                VitalSignRepository.fallSuspect.value = true
            } else if (p != "liegend") VitalSignRepository.fallSuspect.value = false
            postureCurrent = p; postureSinceMs = now
        }
        VitalSignRepository.postureSeconds.value = ((now - postureSinceMs) / 1000).toInt().coerceAtLeast(0)
    }

    // Haltung aus Pose-Landmarks: Lage des Rumpfes und Hoehe der Knoechel.
    private fun classifyPosture(pose: Pose): String {
        // Returns "—" when a shoulder or hip landmark is missing, or when the left shoulder or
        // left hip is likely outside the frame. Right-side likelihoods and ankle likelihoods are
        // not checked.
        val ls = pose.getPoseLandmark(PoseLandmark.LEFT_SHOULDER)
        val rs = pose.getPoseLandmark(PoseLandmark.RIGHT_SHOULDER)
        val lh = pose.getPoseLandmark(PoseLandmark.LEFT_HIP)
        val rh = pose.getPoseLandmark(PoseLandmark.RIGHT_HIP)
        if (ls == null || rs == null || lh == null || rh == null) return "—"
        if (ls.inFrameLikelihood < 0.5f || lh.inFrameLikelihood < 0.5f) return "—"
        val shoulderY = (ls.position.y + rs.position.y) / 2f
        val hipY = (lh.position.y + rh.position.y) / 2f
        // Liegend: Rumpf horizontal weiter ausgedehnt als vertikal
        val dyTorso = abs(hipY - shoulderY)
        // Lying is decided when the horizontal distance between the shoulder midpoint and the hip
        // midpoint exceeds the vertical distance.
        val dxTorso = abs(((ls.position.x + rs.position.x) / 2f) - ((lh.position.x + rh.position.x) / 2f))
        if (dxTorso > dyTorso) return "liegend"
        // Stehend vs sitzend: liegen die Knoechel deutlich unter der Huefte?
        val ankleY = listOfNotNull(
            pose.getPoseLandmark(PoseLandmark.LEFT_ANKLE),
            pose.getPoseLandmark(PoseLandmark.RIGHT_ANKLE)
        ).map { it.position.y }
        // Image y grows downward. For shoulders at 100 and hips at 300, the torso is 200, so
        // ankles at 560 (260 below the hips, more than 240) give standing, and ankles at 500 give
        // sitting.
        if (ankleY.isNotEmpty()) {
            val avgAnkle = ankleY.sum() / ankleY.size
            val torso = maxOf(abs(hipY - shoulderY), 1f)
            // The torso length is floored at 1 px so that a degenerate pose still gives a usable
            // comparison.
            return if (avgAnkle - hipY > 1.2f * torso) "stehend" else "sitzend"
        }
        return "stehend"
    }

    /**
     * Averages a sampled box directly in the YUV planes of the camera frame. Each sample is
     * converted with the JFIF full-range YCbCr coefficients, without clamping to 0..255.
     */
    private fun calculateAverageRGB(image: Image): DoubleArray {
        val width = image.width
        val height = image.height

        val defaultBoxSize = 120
        val actualBoxSize = minOf(defaultBoxSize, minOf(width, height))
        // Frames smaller than 10 px on a side give zeros, which the caller rejects.
        if (actualBoxSize < 10) return doubleArrayOf(0.0, 0.0, 0.0)
        val defaultStartX = (width - actualBoxSize) / 2
        val defaultStartY = (height - actualBoxSize) / 2

        // Gesichtsfokus, falls ein Gesicht erkannt wurde; sonst Bildmitte.
        // Wert wird von den ML-Kit-Callbacks gesetzt.
        val startX: Int
        // Example for 640x480 with no face: box 120 starting at (260,180). With a face ROI, the
        // box is 60% of the smaller face side, at least 20 px, and shifted to stay inside the
        // frame.
        val startY: Int
        val actualBox: Int
        val roi = faceRoiFrac
        if (roi != null) {
            val cx = (((roi.left + roi.right) / 2f) * width).toInt()
            val cy = (((roi.top + roi.bottom) / 2f) * height).toInt()
            val fw = (roi.right - roi.left) * width
            val fh = (roi.bottom - roi.top) * height
            actualBox = (minOf(fw, fh) * 0.6f).toInt().coerceIn(20, minOf(width, height))
            startX = (cx - actualBox / 2).coerceIn(0, maxOf(0, width - actualBox))
            startY = (cy - actualBox / 2).coerceIn(0, maxOf(0, height - actualBox))
        } else {
            actualBox = actualBoxSize
            startX = defaultStartX
            startY = defaultStartY
        }

        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]

        val yBuffer = yPlane.buffer
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer

        val yRowStride = yPlane.rowStride
        val uRowStride = uPlane.rowStride
        val vRowStride = vPlane.rowStride
        val uPixelStride = uPlane.pixelStride
        val vPixelStride = vPlane.pixelStride

        val yCapacity = yBuffer.capacity()
        val uCapacity = uBuffer.capacity()
        val vCapacity = vBuffer.capacity()

        var rSum = 0.0
        var gSum = 0.0
        var bSum = 0.0
        var count = 0

        val step = 3

        var y = startY
        while (y < minOf(startY + actualBox, height)) {
            var x = startX
            while (x < minOf(startX + actualBox, width)) {
                // The Y index assumes a pixel stride of 1 and uses the row stride for rows.
                // Indices outside the buffer skip the sample instead of throwing.
                val yIndex = x + (y * yRowStride)
                if (yIndex in 0 until yCapacity) {
                    val yVal = yBuffer.get(yIndex).toInt() and 0xFF

                    // In 4:2:0 each chroma sample covers a 2x2 block of luma, so both coordinates
                    // are halved and the chroma plane's own strides are applied.
                    val uvX = x / 2
                    val uvY = y / 2
                    val uIndex = (uvX * uPixelStride) + (uvY * uRowStride)
                    val vIndex = (uvX * vPixelStride) + (uvY * vRowStride)

                    if (uIndex in 0 until uCapacity && vIndex in 0 until vCapacity) {
                        val uVal = uBuffer.get(uIndex).toInt() and 0xFF
                        val vVal = vBuffer.get(vIndex).toInt() and 0xFF

                        val r = (yVal + 1.402f * (vVal - 128)).toDouble()
                        val g = (yVal - 0.344136f * (uVal - 128) - 0.714136f * (vVal - 128)).toDouble()
                        val b = (yVal + 1.772f * (uVal - 128)).toDouble()

                        rSum += r
                        gSum += g
                        bSum += b
                        count++
                    }
                }
                x += step
            }
            y += step
        }

        return if (count > 0) {
            doubleArrayOf(rSum / count, gSum / count, bSum / count)
        } else {
            doubleArrayOf(0.0, 0.0, 0.0)
        }
    }

    /**
     * Takes a snapshot of the green history and timestamps under the lock, then works on the
     * copies without holding it. At least 60 samples are needed.
     */
    private fun calculateHeartRateFromHistory(): Double {
        val history: DoubleArray
        val times: LongArray
        synchronized(greenValuesHistory) {
            if (greenValuesHistory.size < 60) return 0.0
            history = greenValuesHistory.toDoubleArray()
            times = timestampsHistory.toLongArray()
        }

        val N = history.size
        val mean = history.average()

        val detrended = DoubleArray(N) { history[it] - mean }
        // Zero duration happens when all samples share one millisecond, and the result is then 0.
        val durationSec = (times.last() - times.first()) / 1000.0
        if (durationSec <= 0) return 0.0

        // Amplitudenpruefung des mittelwertbereinigten Signals, um rein statisches Rauschen abzuweisen
        var signalVar = 0.0
        for (v in detrended) signalVar += v * v
        // The signal's RMS around its mean must lie between 0.05 and 35 colour units. Otherwise 0
        // is returned and the caller reports a low signal.
        val signalStdDev = sqrt(signalVar / N)
        // Zu flaches bzw. zu stark schwankendes Signal verwerfen.
        if (signalStdDev < 0.05 || signalStdDev > 35.0) {
            return 0.0
        }

        var maxPower = 0.0
        var bestF = 0.0

        // Scanne den menschlichen Herzfrequenzbereich (45 bis 180 BPM / 0,75 bis 3,0 Hz)
        val fMin = 0.75
        // The scan covers 0.75 to 3.0 Hz in 0.02 Hz steps, which is about 113 frequencies and a
        // resolution of 1.2 bpm.
        val fMax = 3.0
        val fStep = 0.02

        var f = fMin
        while (f <= fMax) {
            var real = 0.0
            var imag = 0.0
            for (k in 0 until N) {
                // Uses each sample's real timestamp instead of an assumed frame rate, so dropped
                // or uneven frames do not shift the frequency.
                val t = (times[k] - times.first()) / 1000.0
                real += detrended[k] * cos(2.0 * Math.PI * f * t)
                imag += detrended[k] * sin(2.0 * Math.PI * f * t)
            }
            val power = sqrt(real * real + imag * imag)
            
            if (power > maxPower) {
                maxPower = power
                bestF = f
            }
            f += fStep
        }

        // The strongest frequency is converted to beats per minute, for example 1.2 Hz gives 72.
        // It stays 0 only if every magnitude is 0.
        return bestF * 60.0
    }

    /**
     * Uses the same snapshot and scan method as the heart rate, but needs 120 samples and has no
     * amplitude check.
     */
    private fun calculateRespirationRateFromHistory(): Double {
        val history: DoubleArray
        val times: LongArray
        synchronized(greenValuesHistory) {
            if (greenValuesHistory.size < 120) return 0.0
            history = greenValuesHistory.toDoubleArray()
            times = timestampsHistory.toLongArray()
        }

        val N = history.size
        val mean = history.average()
        val detrended = DoubleArray(N) { history[it] - mean }
        val durationSec = (times.last() - times.first()) / 1000.0
        if (durationSec <= 0) return 0.0

        // Ziel: Finde in Grün-Kanal langsame Oszillationen im Bereich 0,15 bis 0,45 Hz (Atemfrequenz 9 bis 27 BPM)
        var maxPower = 0.0
        var bestF = 0.0
        val fMin = 0.15
        val fMax = 0.45
        // Steps of 0.005 Hz give a resolution of 0.3 breaths per minute over about 61 frequencies.
        val fStep = 0.005

        var f = fMin
        while (f <= fMax) {
            var real = 0.0
            var imag = 0.0
            for (k in 0 until N) {
                val t = (times[k] - times.first()) / 1000.0
                real += detrended[k] * cos(2.0 * Math.PI * f * t)
                imag += detrended[k] * sin(2.0 * Math.PI * f * t)
            }
            val power = sqrt(real * real + imag * imag)
            
            if (power > maxPower) {
                maxPower = power
                bestF = f
            }
            f += fStep
        }

        // For example, a peak at 0.25 Hz gives 15 breaths per minute.
        return bestF * 60.0
    }

    /**
     * Compares the pulsatile part of red and blue: AC is the RMS deviation and DC the mean of each
     * channel, and the ratio is (AC/DC) of red divided by (AC/DC) of blue. Needs 60 samples.
     */
    private fun calculateSpo2FromHistory(): Double {
        val redArr: DoubleArray
        val blueArr: DoubleArray
        synchronized(greenValuesHistory) {
            if (redValuesHistory.size < 60) return 0.0
            redArr = redValuesHistory.toDoubleArray()
            blueArr = blueValuesHistory.toDoubleArray()
        }

        val dcRed = redArr.average()
        val dcBlue = blueArr.average()
        // A non-positive mean, possible because calculateAverageRGB does not clamp, yields 0.
        if (dcRed <= 0 || dcBlue <= 0) return 0.0

        var acRedSq = 0.0
        var acBlueSq = 0.0
        for (i in redArr.indices) {
            val diffR = redArr[i] - dcRed
            val diffB = blueArr[i] - dcBlue
            acRedSq += diffR * diffR
            acBlueSq += diffB * diffB
        }

        val acRed = sqrt(acRedSq / redArr.size)
        val acBlue = sqrt(acBlueSq / blueArr.size)
        if (acBlue <= 0) return 0.0

        // For example, a ratio of 0.8 maps to 115 - 20 = 95.
        val ratio = (acRed / dcRed) / (acBlue / dcBlue)
        
        // Lineare Kalibrierung aus dem Ratio, begrenzt auf 85-100 %
        var spo2 = 115.0 - 25.0 * ratio
        // The result is clamped to 85..100. A ratio of 0.5 gives 102.5, so 100; a ratio of 1.4
        // gives 80, so 85.
        if (spo2 > 100.0) spo2 = 100.0
        if (spo2 < 85.0) spo2 = 85.0
        
        return spo2
    }

    /**
     * Finds pulse peaks in the smoothed green signal and returns RMSSD in milliseconds over their
     * intervals. Needs 150 samples.
     */
    private fun calculateHrvFromHistory(): Double {
        val history: DoubleArray
        val times: LongArray
        synchronized(greenValuesHistory) {
            if (greenValuesHistory.size < 150) return 0.0
            history = greenValuesHistory.toDoubleArray()
            times = timestampsHistory.toLongArray()
        }

        val N = history.size
        val mean = history.average()
        val detrended = DoubleArray(N) { history[it] - mean }

        // Gleitender Durchschnitt (3 Punkte) für verbesserte Stabilität
        val smoothed = DoubleArray(N)
        // Each interior point becomes the mean of itself and its two neighbours. The two end
        // points are copied unchanged below.
        for (i in 1 until N - 1) {
            smoothed[i] = (detrended[i - 1] + detrended[i] + detrended[i + 1]) / 3.0
        }
        smoothed[0] = detrended[0]
        smoothed[N - 1] = detrended[N - 1]

        // lastPeakTime starts at 0 and the timestamps are epoch milliseconds, so the first
        // qualifying peak is always accepted.
        val peaksTimes = mutableListOf<Long>()
        var lastPeakTime = 0L

        var signalVar = 0.0
        for (v in smoothed) signalVar += v * v
        val stdDev = sqrt(signalVar / N)
        // A peak must be a local maximum above 20% of the smoothed signal's RMS.
        val threshold = 0.2 * stdDev

        for (i in 1 until N - 1) {
            val prev = smoothed[i - 1]
            val curr = smoothed[i]
            val next = smoothed[i + 1]

            if (curr > prev && curr > next && curr > threshold) {
                val t = times[i]
                val timeSinceLast = t - lastPeakTime
                // Peaks closer than 330 ms to the last accepted one are ignored, which limits
                // detection to about 182 beats per minute.
                if (timeSinceLast > 330) {
                    peaksTimes.add(t)
                    lastPeakTime = t
                }
            }
        }

        // Four peaks give three intervals, which is the minimum for two successive differences.
        if (peaksTimes.size < 4) return 0.0

        val rrIntervals = mutableListOf<Long>()
        for (i in 0 until peaksTimes.size - 1) {
            rrIntervals.add(peaksTimes[i + 1] - peaksTimes[i])
        }

        // RMSSD Berechnung
        var sumSqDiff = 0.0
        for (i in 0 until rrIntervals.size - 1) {
            val diff = (rrIntervals[i + 1] - rrIntervals[i]).toDouble()
            sumSqDiff += diff * diff
        }
        
        // For example, intervals of 800, 820 and 790 ms give differences of 20 and -30, so RMSSD
        // is sqrt((400 + 900) / 2), about 25.5 ms.
        val rmssd = sqrt(sumSqDiff / (rrIntervals.size - 1))
        
        // Values outside 5..200 ms are treated as no result and reported as 0.
        if (rmssd < 5.0 || rmssd > 200.0) return 0.0
        
        return rmssd
    }

    /**
     * Runs once per second from either frame path. All four raw values are computed every time,
     * even those the current mode then discards.
     */
    private fun computeVitalsAndSend() {
        val mode = VitalSignRepository.cameraMode.value

        val rawHr = calculateHeartRateFromHistory()
        val rawRr = calculateRespirationRateFromHistory()
        val rawSpo2 = calculateSpo2FromHistory()
        val rawHrv = calculateHrvFromHistory()

        val persons = VitalSignRepository.personCount.value

        // Every mode, finger mode included, requires at least one face in the last detection
        // result. Otherwise the status is searching and all values are zeroed.
        if (persons >= 1) {
            if (rawHr > 0) {
                VitalSignRepository.detectionStatus.value = DetectionStatus.ACTIVE
                // Exponential smoothing with weight 0.3 on the new value. For example, previous 70
                // and raw 80 give 73. A previous 0 takes the raw value directly, and results are
                // truncated to Int.
                val smoothFactor = 0.3f

                val prevHr = VitalSignRepository.currentHeartRate.value.toFloat()
                val smoothHr = if (prevHr > 0) (smoothFactor * rawHr + (1 - smoothFactor) * prevHr) else rawHr
                VitalSignRepository.currentHeartRate.value = smoothHr.toInt()

                val prevRr = VitalSignRepository.currentRespirationRate.value.toFloat()
                // rawRr is smoothed even when it is 0, so a missing breathing rate decays by 30%
                // per second. For example, 15 becomes 10.
                val smoothRr = if (prevRr > 0) (smoothFactor * rawRr + (1 - smoothFactor) * prevRr) else rawRr
                VitalSignRepository.currentRespirationRate.value = smoothRr.toInt()

                // SpO2 is only kept in finger mode and forced to 0 in every other mode.
                if (mode == CameraMode.PPG_FINGER) {
                    val prevSpo2 = VitalSignRepository.currentSpo2.value.toFloat()
                    val smoothSpo2 = if (prevSpo2 > 0) (smoothFactor * rawSpo2 + (1 - smoothFactor) * prevSpo2) else rawSpo2
                    VitalSignRepository.currentSpo2.value = smoothSpo2.toInt()
                } else {
                    VitalSignRepository.currentSpo2.value = 0
                }

                val prevHrv = VitalSignRepository.currentHrv.value.toFloat()
                val smoothHrv = if (prevHrv > 0) (smoothFactor * rawHrv + (1 - smoothFactor) * prevHrv) else rawHrv
                VitalSignRepository.currentHrv.value = smoothHrv.toInt()

                // Sends the smoothed heart rate that was just stored. A low-signal result sends
                // nothing.
                sendVitalsToServer(VitalSignRepository.currentHeartRate.value)
            } else {
                VitalSignRepository.detectionStatus.value = DetectionStatus.LOW_SIGNAL
                VitalSignRepository.currentHeartRate.value = 0
                VitalSignRepository.currentRespirationRate.value = 0
                VitalSignRepository.currentSpo2.value = 0
                VitalSignRepository.currentHrv.value = 0
            }
        } else {
            VitalSignRepository.detectionStatus.value = DetectionStatus.SEARCHING
            VitalSignRepository.currentHeartRate.value = 0
            VitalSignRepository.currentRespirationRate.value = 0
            VitalSignRepository.currentSpo2.value = 0
            VitalSignRepository.currentHrv.value = 0
        }
    }

    /**
     * Builds one JSON record in either the cloud or the local format and queues it. Nothing is
     * written when no server URL is known. Blood pressure and battery fields are fixed literals,
     * and the local timestamp is in seconds.
     */
    private fun sendVitalsToServer(heartRate: Int) {
        val url = VitalSignRepository.discoveredServerUrl.value
        if (url.isEmpty()) return
        val isCloud = url.contains("cloud.patientmonitor.example")

        // The source label tells contact readings from finger mode apart from remote face
        // readings.
        val sourceName = if (VitalSignRepository.cameraMode.value == CameraMode.PPG_FINGER) "camera-contact" else "camera-rppg"
        val respirationRate = VitalSignRepository.currentRespirationRate.value
        val spo2 = VitalSignRepository.currentSpo2.value
        val hrvVal = VitalSignRepository.currentHrv.value
        val persons = VitalSignRepository.personCount.value
        val posture = VitalSignRepository.posture.value
        val quality = VitalSignRepository.signalQuality.value
        val eyesOpen = if (VitalSignRepository.eyesOpen.value) 1 else 0
        val headYaw = VitalSignRepository.headYaw.value
        val mouthOpen = if (VitalSignRepository.mouthOpen.value) 1 else 0
        val fall = if (VitalSignRepository.fallSuspect.value) 1 else 0
        val postureSec = VitalSignRepository.postureSeconds.value
        val activity = VitalSignRepository.activityLabel.value

        // Vitals + Analysen als JSON (Cloud- oder lokales Serverformat)
        val json = if (isCloud) {
            """{"kind": "vitals", "device_mac": "camera-sensor", "hr": $heartRate, "spo2": $spo2, "sys": 120, "dia": 80, "battery_pct": 100, "person_count": $persons, "posture": "$posture", "posture_seconds": $postureSec, "signal_quality": $quality, "eyes_open": $eyesOpen, "head_yaw": $headYaw, "mouth_open": $mouthOpen, "fall_suspect": $fall, "activity": "$activity", "source": "$sourceName"}"""
        } else {
            """{"device_id": "camera-sensor", "room_name": "Test-Raum", "source": "$sourceName", "heart_rate": $heartRate, "respiration_rate": $respirationRate, "spo2": $spo2, "hrv": $hrvVal, "systolic": 120, "diastolic": 80, "timestamp": ${System.currentTimeMillis() / 1000}}"""
        }
        // Queued as type "vitals", so a local server receives it on /vitals.
        queueVital(type = "vitals", value = heartRate.toFloat(), json = json)
    }

    /**
     * Called at most once per second from the camera analyzer. It starts or stops recording so
     * that it follows the night-mode flag.
     */
    private fun manageAudioRecording() {
        val shouldRecord = VitalSignRepository.isNightMode.value
        if (shouldRecord && !isAudioRecording) {
            startAudioRecording()
        } else if (!shouldRecord && isAudioRecording) {
            stopAudioRecording()
        }
    }

    /**
     * A missing permission or an invalid minimum buffer size makes this a no-op. The next
     * one-second check tries again.
     */
    private fun startAudioRecording() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        if (minBufferSize <= 0) return

        try {
            // Twice the minimum buffer size gives headroom when the reading thread falls behind.
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                channelConfig,
                audioFormat,
                minBufferSize * 2
            )

            // A recorder that failed to initialise is released right away and the flag stays
            // false, so the next check retries.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                audioRecord?.release()
                audioRecord = null
                return
            }

            audioRecord?.startRecording()
            isAudioRecording = true

            // The thread reads 1024-sample chunks, which is 64 ms at 16 kHz, and processes each
            // one on this thread until the flag is cleared.
            audioThread = Thread {
                val buffer = ShortArray(1024)
                while (isAudioRecording) {
                    val read = audioRecord?.read(buffer, 0, buffer.size) ?: 0
                    if (read > 0) {
                        processAudioChunk(buffer, read)
                    }
                }
            }.apply {
                name = "AudioRecordingThread"
                start()
            }
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    /**
     * The flag is cleared first and the thread joined for up to one second before stop and
     * release, so the loop is normally out of read before the recorder goes away. Volume, apnea
     * and breathing type are then reset.
     */
    private fun stopAudioRecording() {
        isAudioRecording = false
        try {
            audioThread?.join(1000)
        } catch (_: Exception) {
        }
        audioThread = null

        try {
            audioRecord?.stop()
            audioRecord?.release()
        } catch (_: Exception) {
        }
        audioRecord = null
        VitalSignRepository.audioVolume.value = 0f
        VitalSignRepository.apneaAlert.value = false
        VitalSignRepository.breathingType.value = "Nase"
    }

    /**
     * Runs on the audio thread for each chunk. Loudness decides between the breathing-type branch
     * and the silence and apnea branch.
     */
    private fun processAudioChunk(buffer: ShortArray, size: Int) {
        var sum = 0.0
        for (i in 0 until size) {
            sum += buffer[i] * buffer[i]
        }
        // The chunk's RMS in raw sample units. Products of two shorts fit in Int, so the square
        // cannot overflow.
        val rms = sqrt(sum / size)
        
        // Scaled so that an RMS of about 3277 (10% of full scale) reaches the cap of 100. An RMS
        // of 8 shows as about 0.24.
        val volNormalized = (rms / 32767.0 * 1000.0).toFloat()
        VitalSignRepository.audioVolume.value = minOf(volNormalized, 100f)

        val now = System.currentTimeMillis()
        
        // An RMS above 8 counts as sound and resets the silence timer.
        if (rms > 8.0) { // Signifikanter Atem/Schnarch-Schall erkannt
            lastSnoreOrAtemTime = now
            silenceStartTime = 0L

            // Akustische Mund-Atmung: Mund-Atmung ist tieffrequenter/lauter als Nasenatmen
            val lowToHighRatio = calculateAudioDftRatio(buffer, size)
            // A low-to-high band ratio above 1.8 counts as mouth breathing.
            VitalSignRepository.breathingType.value = if (lowToHighRatio > 1.8) "Mund (akustisch)" else "Nase (akustisch)"
        } else {
            if (silenceStartTime == 0L) {
                silenceStartTime = now
            }
            
            // Überprüfung auf Atemaussetzer (Apnoe): Pause > 10 Sekunden nach bereits bestehender Atem-Aktivität
            val timeSinceLastSound = now - lastSnoreOrAtemTime
            // An alert needs earlier sound plus more than 10 s since the last sound and since the
            // start of the silence.
            if (lastSnoreOrAtemTime > 0 && timeSinceLastSound > 10000 && (now - silenceStartTime) > 10000) {
                // The flag check sends one alert per silence episode.
                if (!VitalSignRepository.apneaAlert.value) {
                    VitalSignRepository.apneaAlert.value = true
                    sendApneaAlertToServer(timeSinceLastSound / 1000)
                }
            } else {
                // Any quiet chunk that does not meet the apnea condition clears the flag,
                // including the first quiet chunk after a sound.
                VitalSignRepository.apneaAlert.value = false
            }
        }
    }

    /**
     * Uses at most the first 256 samples, which is 16 ms at 16 kHz, with the mean removed. A 100
     * Hz tone completes only 1.6 cycles in that window.
     */
    private fun calculateAudioDftRatio(buffer: ShortArray, size: Int): Double {
        val windowSize = minOf(size, 256)
        val samples = DoubleArray(windowSize) { buffer[it].toDouble() }
        val mean = samples.average()
        for (i in samples.indices) samples[i] -= mean

        // Single-frequency DFT magnitude at f, with sample times derived from sampleRate.
        fun getAmplitudeAtFreq(f: Double): Double {
            var real = 0.0
            var imag = 0.0
            for (k in 0 until windowSize) {
                val t = k / sampleRate.toDouble()
                real += samples[k] * cos(2.0 * Math.PI * f * t)
                imag += samples[k] * sin(2.0 * Math.PI * f * t)
            }
            return sqrt(real * real + imag * imag)
        }

        // Tieffrequenter Bereich (100 Hz - 300 Hz) vs Hochfrequenter Bereich (500 Hz - 900 Hz)
        val lowPower = listOf(100.0, 200.0, 300.0).map { getAmplitudeAtFreq(it) }.average()
        // The mean magnitude at 100, 200 and 300 Hz is divided by the mean at 500, 700 and 900 Hz.
        // The result is 0 when the high band is silent.
        val highPower = listOf(500.0, 700.0, 900.0).map { getAmplitudeAtFreq(it) }.average()

        return if (highPower > 0.0) (lowPower / highPower) else 0.0
    }

    /**
     * The duration is the whole seconds since the last loud chunk. Queued as type "alert", so
     * trySendToServer posts it to /alerts/ingest on a local server.
     */
    private fun sendApneaAlertToServer(durationSeconds: Long) {
        val url = VitalSignRepository.discoveredServerUrl.value
        if (url.isEmpty()) return
        val isCloud = url.contains("cloud.patientmonitor.example")

        val json = if (isCloud) {
            """{"kind": "alert", "serial": "a", "type": "apnea_detected", "message": "Atemaussetzer detektiert: $durationSeconds Sekunden Stille", "score": 80}"""
        } else {
            """{"type": "apnea_detected", "severity": "critical", "message": "Atemaussetzer detektiert: $durationSeconds Sekunden Stille", "room_name": "Test-Raum", "source": "camera-audio-sensor"}"""
        }
        queueVital(type = "alert", value = durationSeconds.toFloat(), json = json)
    }

    /**
     * Builds NV21 bytes: the full Y plane followed by interleaved V,U pairs, one per 2x2 block.
     * Only absolute gets and a moved Y position are used, so later per-frame readers that index
     * absolutely are unaffected.
     */
    private fun YUV_420_888toNV21(image: Image): ByteArray {
        val width = image.width
        val height = image.height
        val ySize = width * height
        val uvSize = width * height / 2

        // For 640x480 this is 307200 luma bytes plus 153600 chroma bytes, 460800 in total.
        val nv21 = ByteArray(ySize + uvSize)

        val yBuffer = image.planes[0].buffer
        val uBuffer = image.planes[1].buffer
        val vBuffer = image.planes[2].buffer

        val yRowStride = image.planes[0].rowStride
        val uvRowStride = image.planes[1].rowStride
        val uvPixelStride = image.planes[1].pixelStride

        var pos = 0
        for (row in 0 until height) {
            // Copies width bytes from each row start, skipping any padding between the row end and
            // the row stride.
            yBuffer.position(row * yRowStride)
            yBuffer.get(nv21, pos, width)
            pos += width
        }

        val vCapacity = vBuffer.capacity()
        val uCapacity = uBuffer.capacity()

        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                // Plane 1's strides are used for both chroma planes, so the two planes are assumed
                // to share their layout.
                val vuPos = col * uvPixelStride + row * uvRowStride
                if (vuPos < vCapacity && vuPos < uCapacity) {
                    nv21[pos++] = vBuffer.get(vuPos)
                    nv21[pos++] = uBuffer.get(vuPos)
                } else {
                    // Out-of-range positions leave zero bytes but keep the output aligned.
                    pos += 2
                }
            }
        }
        return nv21
    }

    /**
     * One instance per stream client. Each time the previous part has been fully read, it wraps
     * the current cached JPEG in a multipart part, so an unchanged frame is sent again.
     */
    inner class MjpegInputStream : InputStream() {
        /**
         * The part being sent and the read offset into it. They are only used by the HTTP thread
         * that serves this client.
         */
        private var currentBuffer: ByteArray? = null
        private var position = 0
        private var isClosed = false

        override fun read(): Int = -1

        /**
         * The guard makes the client counter drop only once, even if close is called several
         * times.
         */
        override fun close() {
            if (!isClosed) {
                activeStreamClients.decrementAndGet()
                isClosed = true
            }
            super.close()
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (isClosed) return -1
            
            // A new part is built only after the previous one has been fully copied. No part is
            // ever cut short by a newer frame.
            if (currentBuffer == null || position >= currentBuffer!!.size) {
                // Waits for the first frame: a read of 0 bytes would end the response.
                var jpegBytes = currentJpegData
                // Polls every 50 ms while nothing is cached, and ends the stream when the server
                // is no longer alive.
                while (jpegBytes == null) {
                    if (mjpegServer?.isAlive != true) return -1
                    Thread.sleep(50)
                    jpegBytes = currentJpegData
                }
                // Each part begins with a CRLF, the boundary line, the JPEG content type and its
                // exact length, then a blank line before the image bytes.
                val boundary = "\r\n--BoundaryString\r\nContent-Type: image/jpeg\r\nContent-Length: ${jpegBytes.size}\r\n\r\n"
                val boundaryBytes = boundary.toByteArray()
                val combined = ByteArray(boundaryBytes.size + jpegBytes.size)
                System.arraycopy(boundaryBytes, 0, combined, 0, boundaryBytes.size)
                System.arraycopy(jpegBytes, 0, combined, boundaryBytes.size, jpegBytes.size)
                currentBuffer = combined
                position = 0
            }
            
            // Copies at most len bytes, so one part can span several reads. Each call returns a
            // positive count until the stream is closed.
            val toCopy = minOf(len, currentBuffer!!.size - position)
            System.arraycopy(currentBuffer!!, position, b, off, toCopy)
            position += toCopy
            return toCopy
        }
    }

    /**
     * Handles each request on a NanoHTTPD thread. The log, ingest and stream routes require the
     * token query parameter, and all other paths return an HTML page.
     */
    inner class MjpegServer(port: Int) : NanoHTTPD(port) {
        override fun serve(session: IHTTPSession): Response {
            val uri = session.uri
            val params = session.parameters
            // Only the first token value counts. A missing parameter gives null, which never
            // matches.
            val token = params["token"]?.firstOrNull()
            val validToken = "YOUR_STREAM_TOKEN"

            // Returns the current queue size from the repository as plain text.
            if (uri == "/logs") {
                if (token != validToken) {
                    return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "Unauthorized")
                }
                val logsContent = "--- Patient App Service Logs ---\n" +
                    "Status: Active\n" +
                    "Queue: ${VitalSignRepository.dbQueueSize.value}\n"
                return newFixedLengthResponse(Response.Status.OK, "text/plain", logsContent)
            }

            // These paths match the ones trySendToServer builds for a local server URL.
            if (session.method == Method.POST && (uri == "/vitals" || uri == "/alerts/ingest")) {
                if (token != validToken) {
                    // The body stays unread, so the connection can't carry another request.
                    return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "Unauthorized")
                        .apply { closeConnection(true) }
                }
                return try {
                    val filesMap = HashMap<String, String>()
                    // NanoHTTPD stores a non-multipart POST body under the postData key of the map
                    // passed in.
                    session.parseBody(filesMap)
                    val body = filesMap["postData"] ?: ""
                    // The newest cached JPEG, or null when nobody is streaming, is logged together
                    // with the posted JSON.
                    dataLogger.logData(uri, body, currentJpegData)
                    newFixedLengthResponse(Response.Status.OK, "application/json", "{\"status\":\"saved\"}")
                } catch (e: Exception) {
                    newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message ?: "Error")
                }
            }

            if (uri == "/stream") {
                if (token != validToken) {
                    return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "Unauthorized")
                }
                // Counted before the response is returned, so the analyzer starts encoding frames
                // while the first read waits for one.
                activeStreamClients.incrementAndGet()
                return newChunkedResponse(
                    Response.Status.OK,
                    "multipart/x-mixed-replace; boundary=--BoundaryString",
                    MjpegInputStream()
                )
            }

            // The page embeds the stream with the token only when the request already carried a
            // valid token.
            val html = "<html><body><h1>Patient Monitoring Stream</h1>" +
                (if (token == validToken) "<img src='/stream?token=$token' />" else "<b>Authentication required.</b>") +
                "</body></html>"
            return newFixedLengthResponse(Response.Status.OK, "text/html", html)
        }
    }
}
