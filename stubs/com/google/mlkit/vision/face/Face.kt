// Stand-in for ML Kit's Face (see FaceDetection.kt): a bounding box, no eye probabilities, a
// head Euler angle of 0 and no contours.
package com.google.mlkit.vision.face

import android.graphics.Rect

class Face internal constructor(val boundingBox: Rect) {
    val leftEyeOpenProbability: Float? = null
    val rightEyeOpenProbability: Float? = null
    val headEulerAngleY = 0f

    fun getContour(contourType: Int): FaceContour? = null
}
