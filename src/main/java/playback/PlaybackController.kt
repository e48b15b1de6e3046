/*
 * Keeps a playback position and a volume level as animated values, running each animation as a
 * coroutine in the given scope and calling onFrame on every animation frame. Callers supply a
 * source, track and media source through the setters. seekTo animates the position, while
 * refreshListener and notifyListener animate the volume through the listener obtained from
 * timeSource. The observable flags mark which animation is running, and each is cleared when its
 * coroutine ends or by stop. stop cancels the running animations, resets the position, releases
 * the listener and clears every supplied reference.
 */
package playback

import animation.AnimatedValue
import animation.Defaults
import animation.Holder
import animation.MediaSource
import animation.Spec
import geometry.PackedOffset
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import output.VolumeListener
import state.States
import timing.TimeSource

internal class PlaybackController(
    private val scope: CoroutineScope,
    private val timeSource: TimeSource,
    private val onFrame: () -> Unit
) {
    private var source: Source? = null
    private var track: Track? = null
    private var mediaSource: MediaSource<PackedOffset>? = null

    /**
     * Plain field, not observable, unlike the States-backed flags below.
     */
    private var playing: Boolean = false

    /**
     * loading marks a running seek, applyingVolume blocks overlapping applyVolume runs, and muted
     * blocks overlapping animateVolume runs.
     */
    private val loading = States.mutableOf(false)
    private val applyingVolume = States.mutableOf(false)
    private val muted = States.mutableOf(false)
    private val seeking = States.mutableOf(false)

    var position: PackedOffset = DEFAULT_POSITION
    var duration: PackedOffset = PackedOffset.Zero
    var offset: PackedOffset = DEFAULT_POSITION

    /**
     * Obtained once at construction; nothing here obtains a new one after stop releases it.
     */
    var listener: VolumeListener? = timeSource.obtainListener()
        private set

    fun setSource(source: Source?) {
        this.source = source
    }

    fun setTrack(track: Track?) {
        this.track = track
    }

    fun setMediaSource(mediaSource: MediaSource<PackedOffset>?) {
        this.mediaSource = mediaSource
    }

    val isPlaying: Boolean
        get() = playing

    val isLoading: Boolean
        get() = loading.value

    private fun setLoading(value: Boolean) {
        loading.value = value
    }

    val isMuted: Boolean
        get() = muted.value

    private fun setMuted(value: Boolean) {
        muted.value = value
    }

    val isSeeking: Boolean
        get() = seeking.value

    private fun setSeeking(value: Boolean) {
        seeking.value = value
    }

    private fun setApplyingVolume(value: Boolean) {
        applyingVolume.value = value
    }

    private val isApplyingVolume
        get() = applyingVolume.value

    private val positionState = AnimatedValue(
        PackedOffset.Zero,
        Defaults.offsetConverter(PackedOffset.Companion)
    )

    private val volumeState = AnimatedValue(
        1f,
        Defaults.floatConverter(Float.Companion)
    )

    /**
     * During a seek this holds the animated position minus the animation target, so it reaches
     * Zero when the animation lands.
     */
    private val positionValueState = States.mutableOf(PackedOffset.Zero)

    private fun setPositionValue(value: PackedOffset) {
        positionValueState.value = value
    }

    val positionValue: PackedOffset
        get() = positionValueState.value

    fun advancePosition(delta: PackedOffset) {
        position = position.plus(delta)
    }

    /**
     * Returns without effect when no media source is set.
     */
    fun seekTo(
        position: PackedOffset,
        isPlaying: Boolean
    ) {
        val mediaSource = mediaSource ?: return
        // The seek distance is taken from the current positionValue, for example (10,0) minus
        // (4,0) gives (6,0).
        val seekDistance = positionValue.minus(position)
        setPositionValue(seekDistance)

        setLoading(true)
        playing = isPlaying
        scope.launch {
            try {
                // While a position animation is already running, the media source is used only if
                // it is a Holder, otherwise Fallback.holder().
                val seekSpec = if (positionState.isRunning) {
                    mediaSource as? Holder<PackedOffset> ?: Fallback.holder()
                } else {
                    mediaSource
                }

                // When idle, the position jumps to seekDistance first, so animatePosition computes
                // a target of Zero.
                if (!positionState.isRunning) {
                    positionState.snapTo(seekDistance)
                    onFrame()
                }
                animatePosition(seekSpec, seekDistance)
                setLoading(false)
                playing = false
            } catch (e: CancellationException) {
            }
        }
    }

    private suspend fun animatePosition(
        spec: MediaSource<PackedOffset>,
        seekDistance: PackedOffset
    ) {
        // With positionState at (6,0) and seekDistance (6,0), the target is (0,0), so every frame
        // stores the animated value itself.
        val target = positionState.value.minus(seekDistance)
        positionState.animateTo(target, spec) {
            setPositionValue(it.value.minus(target))
            onFrame()
        }
    }

    private fun applyVolume(
        listener: VolumeListener
    ) {
        if (isApplyingVolume) return

        // Without a live config, the volume is reset to 1 only if an animateVolume run is marked
        // as active, and applyingVolume is left unset.
        val targetVolume = source?.config()?.live() ?: run {
            if (readMuted()) {
                listener.setVolume(1f)
                scope.launch {
                    volumeState.snapTo(1f)
                }
            }
            return
        }

        // Set before the launch and cleared in finally, so cancellation also frees the guard.
        setApplyingVolume(true)

        val wasMuted = readMuted()
        // While an animateVolume run is marked active, the jump to the target level is skipped and
        // the animation back to 1 starts from the current volume.
        if (!wasMuted) {
            listener.setVolume(targetVolume.level())
        }

        scope.launch {
            try {
                if (!wasMuted) {
                    snapVolume(targetVolume.level())
                }

                val outputSpec = targetVolume.spec()
                animateToFullVolume(outputSpec, listener)
            } finally {
                setApplyingVolume(false)
            }
        }
    }

    private suspend fun snapVolume(
        level: Float
    ) {
        volumeState.snapTo(level)
    }

    /**
     * Animates back to full volume and pushes every frame to the listener.
     */
    private suspend fun animateToFullVolume(
        outputSpec: Spec<Float>,
        listener: VolumeListener
    ) {
        volumeState.animateTo(1f, outputSpec) {
            listener.setVolume(it.value)
            onFrame()
        }
    }

    private fun animateVolume(
        listener: VolumeListener
    ) {
        // Does nothing without live track settings or while a previous run is still marked as
        // muted.
        val targetVolume = track?.settings()?.live() ?: return

        if (readMuted()) return

        setMuted(true)
        scope.launch {
            try {
                animateVolumeAndListen(targetVolume, listener)
                // Reached only if the volume animation completes without throwing.
                setSeeking(true)
            } finally {
                setMuted(false)
            }
        }
    }

    private fun readMuted() = muted.value

    private suspend fun animateVolumeAndListen(
        targetVolume: Live,
        listener: VolumeListener
    ) {
        volumeState.animateTo(targetVolume.level(), targetVolume.spec()) {
            listener.setVolume(it.value)
            onFrame()
        }
    }

    fun refreshListener() {
        listener?.let { applyVolume(it) }
    }

    fun notifyListener() {
        listener?.let { animateVolume(it) }
    }

    /**
     * Acts only while a seek is loading, and the loading flag is cleared after the position snaps
     * to Zero.
     */
    fun restart() {
        if (isLoading) {
            scope.launch {
                positionState.snapTo(PackedOffset.Zero)
                setPositionValue(PackedOffset.Zero)
                setLoading(false)
            }
        }
    }

    fun stop() {
        // Each flag is cleared synchronously before its animation is stopped asynchronously, so
        // the getters read false immediately.
        if (isLoading) {
            setLoading(false)
            scope.launch {
                positionState.stop()
            }
        }

        if (isApplyingVolume) {
            setApplyingVolume(false)
            scope.launch {
                volumeState.stop()
            }
        }

        if (readMuted()) {
            setMuted(false)
            scope.launch {
                volumeState.stop()
            }
        }

        playing = false
        setPositionValue(PackedOffset.Zero)

        position = DEFAULT_POSITION
        // After this, refreshListener and notifyListener do nothing, because listener stays null.
        listener?.let { timeSource.releaseListener(it) }
        listener = null
        source = null
        track = null
        mediaSource = null
    }

    companion object {
        val DEFAULT_POSITION: PackedOffset = PackedOffset(Int.MAX_VALUE, Int.MAX_VALUE)
    }
}
