/*
 * Drives PlaybackController on runTest's virtual clock with a fixture that records each volume it
 * is given, each positionValue seen by the frame callback and the listener handed back on release.
 * Each test checks these records and the flags after seeks, volume animations, restart and stop; a
 * 64 ms spec spans four 16 ms frames.
 */
package playback

import animation.Holder
import animation.MediaSource
import geometry.PackedOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import output.VolumeListener
import timing.TimeSource

@OptIn(ExperimentalCoroutinesApi::class)
class PlaybackControllerTest {
    /**
     * obtainListener returns the fixture itself, so the controller's volume writes land in
     * volumes.
     */
    private class Fixture(scope: CoroutineScope) : TimeSource, VolumeListener {
        val volumes = mutableListOf<Float>()
        val positions = mutableListOf<PackedOffset>()
        var released: VolumeListener? = null
        /**
         * The callback can name controller inside its own initializer because it runs only after
         * construction.
         */
        val controller: PlaybackController = PlaybackController(scope, this) { positions += controller.positionValue }

        override fun obtainListener() = this

        override fun releaseListener(listener: VolumeListener) {
            released = listener
        }

        override fun setVolume(volume: Float) {
            volumes += volume
        }
    }

    /**
     * Live level 0 with a 64 ms spec, so animating to it from 1 gives four steps of 0.25.
     */
    private val mute = Config {
        object : Live {
            override fun level() = 0f

            override fun spec() = Holder<Float>(64)
        }
    }

    private fun offsets(vararg x: Int) = x.map { PackedOffset(it, 0) }

    @Test
    fun seekAnimatesPositionValueToZero() = runTest {
        val fixture = Fixture(this)
        val controller = fixture.controller
        // No media source is set yet, so this seek is expected not to start loading.
        controller.seekTo(PackedOffset(4, 0), true)
        assertFalse(controller.isLoading)

        controller.setMediaSource(Holder(64))
        controller.seekTo(PackedOffset(4, 0), true)
        // positionValue jumps to minus the offset before any frame runs.
        assertEquals(PackedOffset(-4, 0), controller.positionValue)
        assertTrue(controller.isLoading && controller.isPlaying)
        advanceUntilIdle()
        // Five entries: the starting -4 and one for each of the four frames.
        assertEquals(offsets(-4, -3, -2, -1, 0), fixture.positions)
        assertFalse(controller.isLoading || controller.isPlaying)
    }

    @Test
    fun seekOverRunningSeekContinuesFromCurrentValue() = runTest {
        val notHolder = object : MediaSource<PackedOffset> {
            override val durationMillis = 64
        }
        // A Holder keeps its own 64 ms, four frames; any other media source interrupting a seek
        // takes the 160 ms fallback, ten frames.
        for ((mediaSource, frames) in listOf(Holder<PackedOffset>(64) to 4, notHolder to 10)) {
            val fixture = Fixture(this)
            fixture.controller.setMediaSource(mediaSource)
            fixture.controller.seekTo(PackedOffset(8, 0), true)
            advanceTimeBy(33)
            // 33 ms covers the frames at 16 and 32 ms after the start value.
            assertEquals(offsets(-8, -6, -4), fixture.positions)
            fixture.positions.clear()

            fixture.controller.seekTo(PackedOffset(4, 0), true)
            // The new seek starts from the current -4 minus 4, giving -8.
            assertEquals(PackedOffset(-8, 0), fixture.controller.positionValue)
            advanceUntilIdle()
            assertEquals(frames, fixture.positions.size)
            assertEquals(PackedOffset.Zero, fixture.positions.last())
            assertFalse(fixture.controller.isLoading)
        }
    }

    @Test
    fun advancePositionAddsPerCoordinate() = runTest {
        val controller = Fixture(this).controller
        controller.position = PackedOffset(1, -2)
        controller.advancePosition(PackedOffset(3, 4))
        // (1, -2) + (3, 4) = (4, 2).
        assertEquals(PackedOffset(4, 2), controller.position)
    }

    @Test
    fun refreshSetsLiveLevelThenAnimatesBackToFull() = runTest {
        val fixture = Fixture(this)
        val controller = fixture.controller
        controller.setSource(Source { mute })
        controller.refreshListener()
        controller.refreshListener()
        // The live level is set at once, and two calls in a row record it only once.
        assertEquals(listOf(0f), fixture.volumes)
        advanceUntilIdle()
        // Then 0 back to 1 in four frames of 0.25.
        assertEquals(listOf(0f, 0.25f, 0.5f, 0.75f, 1f), fixture.volumes)

        fixture.volumes.clear()
        controller.setSource(null)
        controller.setTrack(Track { mute })
        controller.notifyListener()
        advanceTimeBy(17)
        controller.refreshListener()
        advanceUntilIdle()
        // With no source, refresh sets no level; it goes on from 0.75, reached in the notify's
        // first frame, and ends at 1.
        assertEquals(listOf(0.75f, 1f), fixture.volumes)
        assertFalse(controller.isMuted || controller.isSeeking)
    }

    @Test
    fun notifyAnimatesToTrackLevel() = runTest {
        val fixture = Fixture(this)
        val controller = fixture.controller
        controller.notifyListener()
        assertFalse(controller.isMuted)

        controller.setTrack(Track { mute })
        controller.notifyListener()
        assertTrue(controller.isMuted)
        advanceUntilIdle()
        assertEquals(listOf(0.75f, 0.5f, 0.25f, 0f), fixture.volumes)
        assertFalse(controller.isMuted)
        // After the run, isMuted is false again and isSeeking is true.
        assertTrue(controller.isSeeking)
    }

    @Test
    fun restartSnapsLoadingSeekToZero() = runTest {
        val fixture = Fixture(this)
        val controller = fixture.controller
        controller.setMediaSource(Holder(64))
        controller.seekTo(PackedOffset(4, 0), true)
        advanceTimeBy(17)
        controller.restart()
        advanceUntilIdle()
        // The start value and one frame only; restart snaps to Zero without another callback.
        assertEquals(offsets(-4, -3), fixture.positions)
        assertEquals(PackedOffset.Zero, controller.positionValue)
        assertFalse(controller.isLoading)
    }

    @Test
    fun stopCancelsRunsAndReleasesListener() = runTest {
        val fixture = Fixture(this)
        val controller = fixture.controller
        controller.setMediaSource(Holder(64))
        controller.setTrack(Track { mute })
        controller.position = PackedOffset(1, 1)
        controller.seekTo(PackedOffset(4, 0), true)
        controller.notifyListener()
        // One seek frame and one volume frame, 0.75, have run.
        advanceTimeBy(17)
        controller.stop()
        assertFalse(controller.isLoading || controller.isMuted || controller.isPlaying)
        assertEquals(PlaybackController.DEFAULT_POSITION, controller.position)
        assertEquals(PackedOffset.Zero, controller.positionValue)
        // The fixture gets back the listener it handed out, and the controller drops its
        // reference.
        assertSame(fixture, fixture.released)
        assertNull(controller.listener)
        val frames = fixture.positions.size

        controller.setSource(Source { mute })
        controller.setTrack(Track { mute })
        controller.refreshListener()
        controller.notifyListener()
        controller.seekTo(PackedOffset(4, 0), true)
        advanceUntilIdle()
        // With the listener released, none of these calls records a position or volume, and the
        // flags stay clear.
        assertEquals(frames, fixture.positions.size)
        assertEquals(listOf(0.75f), fixture.volumes)
        assertFalse(controller.isLoading || controller.isMuted || controller.isSeeking)
    }
}
