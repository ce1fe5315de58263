// Stand-in for ML Kit's FaceDetector (see FaceDetection.kt): no trained model. The one face it
// finds is the bounding box of the skin-coloured pixels, when that box is at least the options'
// minimum face size wide (as a share of the image width); else it finds none.
package com.google.mlkit.vision.face

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class FaceDetector internal constructor(private val options: FaceDetectorOptions) {

    fun process(image: InputImage): Task<List<Face>> {
        val bmp = image.bitmapInternal ?: return Tasks.forResult(emptyList())
        val box = boundingBox(bmp) { isSkin(it) }
        if (box == null || box.width() < options.minFaceSize * bmp.width) return Tasks.forResult(emptyList())
        return Tasks.forResult(listOf(Face(box)))
    }

    // A common RGB rule for skin under daylight.
    private fun isSkin(p: Int): Boolean {
        val r = (p ushr 16) and 0xFF
        val g = (p ushr 8) and 0xFF
        val b = p and 0xFF
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - g > 15 &&
            maxOf(r, g, b) - minOf(r, g, b) > 15
    }
}

/** The bounding box of the pixels of [bmp] that [matches] (by ARGB colour), or null if none does. */
internal fun boundingBox(bmp: Bitmap, matches: (Int) -> Boolean): Rect? {
    val w = bmp.width
    val h = bmp.height
    val pixels = IntArray(w * h)
    bmp.getPixels(pixels, 0, w, 0, 0, w, h)
    var left = w; var top = h; var right = -1; var bottom = -1
    for (y in 0 until h) {
        for (x in 0 until w) {
            if (matches(pixels[y * w + x])) {
                if (x < left) left = x
                if (x > right) right = x
                if (y < top) top = y
                if (y > bottom) bottom = y
            }
        }
    }
    return if (right < 0) null else Rect(left, top, right + 1, bottom + 1)
}
