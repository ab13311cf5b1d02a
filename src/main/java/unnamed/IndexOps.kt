package unnamed

/** The same identity as [OffsetCombiner], for the Kotlin decoder. */
object IndexOps {
    fun combine(a: Int, b: Int, c: Int, d: Int): Int = OffsetCombiner.combine(a, b, c, d)
}
