// Stand-in for ML Kit's pose detection, which no reachable registry serves: only the members
// that CameraServerService calls. See PoseDetector for what it finds.
package com.google.mlkit.vision.pose

import android.graphics.PointF
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.boundingBox
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions
import kotlin.math.abs

object PoseDetection {
    @JvmStatic
    fun getClient(options: PoseDetectorOptions): PoseDetector = PoseDetector()
}

/**
 * Stand-in for ML Kit's PoseDetector: no trained model. The person is the bounding box of the
 * pixels that differ clearly from the background (the colour of the top-left pixel). With no
 * such pixels, or a box smaller than a tenth of the image's shorter side, the pose has no
 * landmarks; else shoulders, hips and ankles lie along the box's longer side (at a fifth, half
 * and its end), left and right a quarter of the shorter side off its middle line.
 */
class PoseDetector internal constructor() {

    fun process(image: InputImage): Task<Pose> {
        val bmp = image.bitmapInternal ?: return Tasks.forResult(Pose(emptyMap()))
        val background = bmp.getPixel(0, 0)
        val box = boundingBox(bmp) { differs(it, background) }
        if (box == null || maxOf(box.width(), box.height()) < minOf(bmp.width, bmp.height) / 10f) {
            return Tasks.forResult(Pose(emptyMap()))
        }
        val left = box.left.toFloat(); val top = box.top.toFloat()
        val boxW = box.width().toFloat(); val boxH = box.height().toFloat()
        val upright = boxH >= boxW
        val length = maxOf(boxW, boxH)
        val side = minOf(boxW, boxH) / 4f
        val middle = if (upright) left + boxW / 2f else top + boxH / 2f
        // A point at [along] of the longer side, [off] away from the middle line.
        fun at(along: Float, off: Float) = PoseLandmark(
            if (upright) PointF(middle + off, top + along * length) else PointF(left + along * length, middle + off), 1f)
        return Tasks.forResult(Pose(mapOf(
            PoseLandmark.LEFT_SHOULDER to at(0.2f, side), PoseLandmark.RIGHT_SHOULDER to at(0.2f, -side),
            PoseLandmark.LEFT_HIP to at(0.5f, side), PoseLandmark.RIGHT_HIP to at(0.5f, -side),
            PoseLandmark.LEFT_ANKLE to at(1f, side), PoseLandmark.RIGHT_ANKLE to at(1f, -side),
        )))
    }

    // Clearly different: one colour channel more than 48 levels off the background's.
    private fun differs(p: Int, background: Int): Boolean =
        (0..16 step 8).any { abs(((p ushr it) and 0xFF) - ((background ushr it) and 0xFF)) > 48 }
}
