// Stand-in for ML Kit's FaceContour (see FaceDetection.kt); the stand-in detector gives none.
package com.google.mlkit.vision.face

import android.graphics.PointF

class FaceContour(val points: List<PointF>) {
    companion object {
        const val UPPER_LIP_BOTTOM = 10
        const val LOWER_LIP_TOP = 11
    }
}
