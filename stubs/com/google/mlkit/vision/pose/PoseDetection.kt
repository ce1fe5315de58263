// Stand-in for ML Kit's pose detection, which no reachable registry serves: only the members
// that CameraServerService calls. The stand-in detector finds no landmarks.
package com.google.mlkit.vision.pose

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions

object PoseDetection {
    @JvmStatic
    fun getClient(options: PoseDetectorOptions): PoseDetector = PoseDetector()
}

class PoseDetector internal constructor() {
    fun process(image: InputImage): Task<Pose> = Tasks.forResult(Pose(emptyMap()))
}
