package state

object States {
    fun <T> mutableOf(initial: T) = MutableState(initial)
}

/**
 * A value that is read and written from any thread.
 */
class MutableState<T>(@Volatile var value: T)
