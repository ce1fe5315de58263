// Stand-in for ML Kit's face detection, which no reachable registry serves: only the members
// that CameraServerService calls. See FaceDetector for what it finds.
package com.google.mlkit.vision.face

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}
