/*
 * Runs a PlaybackController through its jobs once. The VolumeListener here prints each volume it is
 * given: it is a stand-in for an audio output.
 */
package example

import animation.Holder
import geometry.PackedOffset
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import output.VolumeListener
import playback.Config
import playback.Live
import playback.PlaybackController
import playback.Source
import playback.Track
import timing.TimeSource

fun main() = runBlocking {
    val output = VolumeListener { println("volume $it") }
    val timeSource = object : TimeSource {
        override fun obtainListener() = output

        override fun releaseListener(listener: VolumeListener) = println("listener released")
    }
    // lateinit lets the frame callback read controller, which is assigned only once the
    // constructor returns.
    lateinit var controller: PlaybackController
    controller = PlaybackController(this, timeSource) { println("frame, positionValue ${controller.positionValue}") }
    fun flags() = with(controller) {
        println("loading $isLoading, playing $isPlaying, muted $isMuted, seeking $isSeeking")
    }
    val live = object : Live {
        override fun level() = 0.25f

        override fun spec() = Holder<Float>(64)
    }
    // Source and track both supply a live level of 0.25 with a 64 ms spec.
    controller.setSource(Source { Config { live } })
    controller.setTrack(Track { Config { live } })
    controller.setMediaSource(Holder(64))

    // Per the controller tests, positionValue starts at (-40, 0) and reaches zero in four 16 ms
    // frames; the 200 ms delay lets it finish.
    controller.seekTo(PackedOffset(40, 0), isPlaying = true)
    flags()
    delay(200)
    flags()
    controller.notifyListener()
    flags()
    delay(200)
    flags()
    // Sets the volume to 0.25, then animates it back to 1.
    controller.refreshListener()
    delay(200)
    controller.position = PackedOffset(10, 10)
    // Adds per coordinate: (10, 10) + (5, -20) prints (15, -10).
    controller.advancePosition(PackedOffset(5, -20))
    println("position ${controller.position}")
    controller.seekTo(PackedOffset(0, 40), isPlaying = true)
    delay(20)
    // After one frame of this seek, restart snaps positionValue to zero.
    controller.restart()
    delay(200)
    flags()
    // Releases the listener, which prints listener released.
    controller.stop()
    flags()
    println("position ${controller.position}, positionValue ${controller.positionValue}")
}
