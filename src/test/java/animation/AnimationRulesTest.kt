/*
 * Checks that PackedOffset keeps the sign of each coordinate and that a second animateTo cancels
 * the first and continues from its current value.
 */
package animation

import geometry.PackedOffset
import java.util.concurrent.CancellationException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest

@OptIn(ExperimentalCoroutinesApi::class)
class AnimationRulesTest {
    @Test
    fun packedOffsetKeepsNegativeCoordinates() {
        // Zero minus (4, -7) is (-4, 7); masking y in the constructor keeps its sign bits out of
        // x.
        val offset = PackedOffset.Zero - PackedOffset(4, -7)
        assertEquals(-4, offset.x)
        assertEquals(7, offset.y)
        assertEquals(PackedOffset.Zero, offset + PackedOffset(4, -7))
        assertEquals(PackedOffset(6, 0), PackedOffset(10, 0) - PackedOffset(4, 0))
    }

    @Test
    fun secondAnimateToCancelsTheFirst() = runTest {
        val animated = AnimatedValue(0f, Defaults.floatConverter(Float.Companion))
        val values = mutableListOf<Float>()
        // runCatching keeps the CancellationException as the result instead of failing the test.
        val first = async { runCatching { animated.animateTo(1f, Holder(64)) { values += it.value } } }
        advanceTimeBy(17)
        assertTrue(animated.isRunning)

        launch { animated.animateTo(0f, Holder(32)) { values += it.value } }
        advanceUntilIdle()
        assertIs<CancellationException>(first.await().exceptionOrNull())
        // The first run got one frame of four, 0.25; the second goes from there to 0 in two
        // frames.
        assertEquals(listOf(0.25f, 0.125f, 0f), values)
        assertFalse(animated.isRunning)
    }
}
