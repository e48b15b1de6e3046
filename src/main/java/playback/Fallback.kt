package playback

import animation.Holder
import geometry.PackedOffset

/**
 * The spec of a seek that interrupts a running one when the media source is not a Holder.
 */
internal object Fallback {
    private const val DURATION_MILLIS = 160

    fun holder(): Holder<PackedOffset> = Holder(DURATION_MILLIS)
}
