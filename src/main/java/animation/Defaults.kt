/*
 * Converters between values and float components, which AnimatedValue interpolates one component
 * at a time.
 */
package animation

import geometry.PackedOffset
import kotlin.math.roundToInt

/**
 * Converts a value to its float components and back.
 */
class Converter<T>(val toVector: (T) -> FloatArray, val fromVector: (FloatArray) -> T)

object Defaults {
    /**
     * Rounds each coordinate to the nearest Int, so frames land on whole offsets.
     */
    fun offsetConverter(companion: PackedOffset.Companion): Converter<PackedOffset> = Converter(
        { floatArrayOf(it.x.toFloat(), it.y.toFloat()) },
        { PackedOffset(it[0].roundToInt(), it[1].roundToInt()) }
    )

    fun floatConverter(companion: Float.Companion): Converter<Float> =
        Converter({ floatArrayOf(it) }, { it[0] })
}
