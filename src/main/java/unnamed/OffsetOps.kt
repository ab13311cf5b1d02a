package unnamed

/** The same identity as [SignCombiner], for the Kotlin decoder. */
object OffsetOps {
    fun combine(a: Int, b: Int, c: Int, d: Int): Int = SignCombiner.combine(a, b, c, d)
}
