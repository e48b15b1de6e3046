package animation

/**
 * What an animation needs to run: its duration.
 */
interface Spec<T> {
    val durationMillis: Int
}

interface MediaSource<T> : Spec<T>

class Holder<T>(override val durationMillis: Int) : MediaSource<T>
