package timing

import output.VolumeListener

/**
 * Hands out the volume listener a controller drives, and takes it back when the controller stops.
 */
interface TimeSource {
    fun obtainListener(): VolumeListener?

    fun releaseListener(listener: VolumeListener)
}
