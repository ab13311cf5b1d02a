package unnamed

/** The same identity as [IndexCombiner], for the Kotlin decoder. */
object MaskOps {
    fun combine(a: Int, b: Int, c: Int, d: Int): Int = IndexCombiner.combine(a, b, c, d)
}
