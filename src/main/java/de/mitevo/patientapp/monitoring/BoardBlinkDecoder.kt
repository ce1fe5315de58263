package de.mitevo.patientapp.monitoring

import kotlin.math.max

/**
 * Decodes a blinking board LED from per-frame brightness samples: after a white sync flash held
 * for at least [SYNC_MIN_MS], the number of following pulses gives the indicator code (1..26),
 * reported as a lowercase letter. The on/off threshold follows a slowly decaying peak level.
 * Call [pushSample] once per camera frame.
 */
class BoardBlinkDecoder {

    private enum class State { WAIT_SYNC, IN_SYNC, COUNTING }

    private var state = State.WAIT_SYNC
    private var runningMax = 1f
    private var lastHigh = false
    private var syncHighStartMs = 0L
    private var lastLowStartMs = 0L
    private var pulseCount = 0

    /** Position reported with the next detection. */
    var lastCx = 0.5f
    var lastCy = 0.5f

    fun reset() {
        state = State.WAIT_SYNC
        runningMax = 1f
        lastHigh = false
        syncHighStartMs = 0L
        lastLowStartMs = 0L
        pulseCount = 0
    }

    /** @return a detection once the indicator is decoded, else null. */
    fun pushSample(tMs: Long, level: Float, white: Boolean): BoardDetection? {
        // Peak decays 2% per frame unless a brighter sample arrives; 100 falls to about 36 after
        // 50 dark frames.
        runningMax = max(runningMax * DECAY, level)
        // Both limits must pass. With a peak of 50, a level needs more than 20 to count as on.
        val high = level > MIN_LEVEL && level > runningMax * HIGH_FRAC
        var det: BoardDetection? = null

        when (state) {
            State.WAIT_SYNC -> {
                if (high && white) {
                    // Hold time is measured from the first white frame that is on. A dark or
                    // non-white frame restarts the sync wait.
                    if (!lastHigh || syncHighStartMs == 0L) syncHighStartMs = tMs
                    else if (tMs - syncHighStartMs >= SYNC_MIN_MS) state = State.IN_SYNC
                } else syncHighStartMs = 0L
            }
            // The first frame after the sync that is not on starts counting, with the quiet timer
            // set there.
            State.IN_SYNC -> if (!high) {           // sync LED off → gap before the pulses start
                state = State.COUNTING; pulseCount = 0; lastLowStartMs = tMs
            }
            State.COUNTING -> {
                if (high && !lastHigh) pulseCount++
                else if (!high) {
                    // The end gap runs from the latest falling edge. With zero pulses, no
                    // detection is made and counting continues.
                    if (lastHigh) lastLowStartMs = tMs
                    else if (tMs - lastLowStartMs >= END_GAP_MS && pulseCount > 0) {
                        // More than 26 pulses are reported as 26, 'z'.
                        val code = pulseCount.coerceIn(1, 26)     // 1..26 pulses → 'a'..'z'
                        det = BoardDetection(
                            serial = ('a' + (code - 1)).toString(),
                            code = code, cx = lastCx, cy = lastCy, confidence = 0.6f,
                        )
                        state = State.WAIT_SYNC
                        pulseCount = 0
                    }
                }
            }
        }
        lastHigh = high
        return det
    }

    companion object {
        const val HIGH_FRAC = 0.40f     // > 40% of recent peak ⇒ LED on
        const val MIN_LEVEL = 4f        // ignore dark frames
        const val DECAY = 0.98f         // slow decay so the peak adapts to exposure
        const val SYNC_MIN_MS = 420L    // minimum white sync hold
        const val END_GAP_MS = 850L     // quiet time after last pulse ⇒ indicator complete
    }
}
