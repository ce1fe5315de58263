// Stand-in for ML Kit's default PoseDetectorOptions (see PoseDetection.kt).
package com.google.mlkit.vision.pose.defaults

class PoseDetectorOptions private constructor() {

    class Builder {
        fun setDetectorMode(mode: Int) = this
        fun build() = PoseDetectorOptions()
    }

    companion object {
        const val STREAM_MODE = 1
    }
}
