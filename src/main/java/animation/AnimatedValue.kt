/*
 * Interpolates a value frame by frame through a Converter, one run at a time. animateTo stores its
 * job in run, stop and snapTo clear it, and each frame writes value, then calls the block.
 */
package animation

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.job

/**
 * A value animated in frames, one run at a time: a new animateTo, snapTo or stop cancels the run in
 * progress, which then ends with a CancellationException.
 */
class AnimatedValue<T>(initialValue: T, private val converter: Converter<T>) {
    /**
     * Job of the run in progress, or null when idle; isRunning reads it.
     */
    private val run = AtomicReference<Job?>()

    var value: T = initialValue
        private set

    val isRunning: Boolean
        get() = run.get() != null

    suspend fun snapTo(target: T) {
        stop()
        value = target
    }

    suspend fun stop() {
        run.getAndSet(null)?.cancelAndJoin()
    }

    suspend fun animateTo(target: T, spec: Spec<T>, block: (AnimatedValue<T>) -> Unit): Unit = coroutineScope {
        val job = coroutineContext.job
        // Cancels and joins the previous run before reading value, so the new run starts where the
        // old one stopped.
        run.getAndSet(job)?.cancelAndJoin()
        try {
            val from = converter.toVector(value)
            val to = converter.toVector(target)
            // Ceiling of duration over 16 ms, at least one: 64 gives 4 frames, 0 gives 1.
            val frames = maxOf(1, (spec.durationMillis + FRAME_MILLIS - 1) / FRAME_MILLIS)
            for (frame in 1..frames) {
                delay(FRAME_MILLIS.toLong())
                val fraction = frame.toFloat() / frames
                // The last frame assigns target itself, so float rounding cannot leave it short.
                value = if (frame == frames) {
                    target
                } else {
                    converter.fromVector(FloatArray(from.size) { from[it] + (to[it] - from[it]) * fraction })
                }
                block(this@AnimatedValue)
            }
        } finally {
            // Clears run only if it still holds this job, so a newer run's job stays in place.
            run.compareAndSet(job, null)
        }
    }

    private companion object {
        const val FRAME_MILLIS = 16
    }
}
