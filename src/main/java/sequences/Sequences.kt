/*
 * Wraps an iterator so it can be iterated only once, never wrapping twice.
 */
package sequences

public fun <T> Iterator<T>.asSequence(): Sequence<T> =
    Sequence { this }.constrainOnce()

public fun <T> Sequence<T>.constrainOnce(): Sequence<T> {
    return if (this is OnceSequence) this else OnceSequence(this)
}
