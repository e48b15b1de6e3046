package geometry

/**
 * Two Int coordinates packed into one Long: x in the high 32 bits, y in the low 32 bits.
 */
@JvmInline
value class PackedOffset(val packed: Long) {
    constructor(x: Int, y: Int) : this((x.toLong() shl 32) or (y.toLong() and 0xffffffffL))

    val x: Int
        get() = (packed shr 32).toInt()

    val y: Int
        get() = packed.toInt()

    operator fun plus(other: PackedOffset) = PackedOffset(x + other.x, y + other.y)

    operator fun minus(other: PackedOffset) = PackedOffset(x - other.x, y - other.y)

    override fun toString() = "($x, $y)"

    companion object {
        val Zero = PackedOffset(0L)
    }
}
