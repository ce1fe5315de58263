/*
 * Checks BoardBlinkDecoder on synthetic brightness traces, and checks that starting a board scan
 * through CameraServerService empties the repository's board list. decode builds each trace frame
 * by frame and keeps only the samples for which the decoder reports a detection.
 */
package de.mitevo.patientapp.monitoring

import de.mitevo.patientapp.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BoardScanTest {

    @After
    fun tearDown() = Host.tearDown()

    /**
     * Feeds one sample per 66 ms frame: [colouredLead] bright non-white frames, sync flash,
     * [pulses] pulses of 2 frames on / 2 off, a gap.
     */
    private fun decode(pulses: Int, syncFrames: Int = 10, syncWhite: Boolean = true, colouredLead: Int = 0): List<BoardDetection> {
        val decoder = BoardBlinkDecoder()
        val frames = ArrayList<Pair<Float, Boolean>>()
        // With the defaults and pulses = 3, the trace has 5 + 10 + 4 + 12 + 20 = 51 frames,
        // spanning 0 to 3300 ms.
        repeat(5) { frames += 0f to false }
        repeat(colouredLead) { frames += 100f to false }
        repeat(syncFrames) { frames += 100f to syncWhite }
        repeat(4) { frames += 0f to false }
        repeat(pulses) { repeat(2) { frames += 100f to false }; repeat(2) { frames += 0f to false } }
        repeat(20) { frames += 0f to false }
        // Timestamps step 66 ms per frame index.
        return frames.mapIndexedNotNull { i, (level, white) -> decoder.pushSample(i * 66L, level, white) }
    }

    @Test
    fun decoderReadsTheLetterForThePulseCount() {
        val found = decode(pulses = 3)
        assertEquals(1, found.size)
        assertEquals("c", found[0].serial)
        assertEquals(3, found[0].code)
        assertEquals("z", decode(pulses = 30).single().serial)
    }

    @Test
    fun decoderIgnoresShortOrColouredSyncAndZeroPulses() {
        // Five sync frames (about 330 ms) are too short where ten (about 660 ms) pass. A bright
        // but non-white sync is ignored, and so are a single white frame after ten coloured bright
        // ones and a sync with no pulses after it.
        assertTrue(decode(pulses = 3, syncFrames = 5).isEmpty())
        assertTrue(decode(pulses = 3, syncWhite = false).isEmpty())
        assertTrue(decode(pulses = 3, syncFrames = 1, colouredLead = 10).isEmpty())
        assertTrue(decode(pulses = 0).isEmpty())
    }

    @Test
    fun startingAScanClearsTheBoardsSeenBefore() {
        // A stale board is seeded so the test can see setBoardScan(true) empty the list.
        VitalSignRepository.detectedBoards.value = listOf(BoardDetection("b", 2, 0.5f, 0.5f, 1f))
        Host.startService()

        CameraServerService.setBoardScan(true)
        assertTrue(VitalSignRepository.boardScanActive.value)
        assertEquals(emptyList<BoardDetection>(), VitalSignRepository.detectedBoards.value)
    }
}
