package output

/**
 * The audio output, supplied by the caller.
 */
fun interface VolumeListener {
    fun setVolume(volume: Float)
}
