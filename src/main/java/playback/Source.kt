package playback

import animation.Spec

fun interface Source {
    fun config(): Config?
}

fun interface Track {
    fun settings(): Config?
}

fun interface Config {
    fun live(): Live?
}

/**
 * A live volume level and the spec that animates it.
 */
interface Live {
    fun level(): Float

    fun spec(): Spec<Float>
}
