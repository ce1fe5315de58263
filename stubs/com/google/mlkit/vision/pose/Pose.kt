// Stand-in for ML Kit's Pose and PoseLandmark (see PoseDetection.kt).
package com.google.mlkit.vision.pose

import android.graphics.PointF

class Pose internal constructor(private val landmarks: Map<Int, PoseLandmark>) {
    fun getPoseLandmark(landmarkType: Int): PoseLandmark? = landmarks[landmarkType]
}

/**
 * Unlike ML Kit's PoseLandmark, this stub has no landmark type or 3D position.
 */
class PoseLandmark(val position: PointF, val inFrameLikelihood: Float) {
    companion object {
        const val LEFT_SHOULDER = 11
        const val RIGHT_SHOULDER = 12
        const val LEFT_HIP = 23
        const val RIGHT_HIP = 24
        const val LEFT_ANKLE = 27
        const val RIGHT_ANKLE = 28
    }
}
