package sequences

/**
 * Returns this sequence as an [Iterable] whose iterator is taken from the sequence.
 */
public fun <T> Sequence<T>.asIterable(): Iterable<T> {
    // Captured so the local class can reach the receiver.
    val source = this

    class SequenceIterable : Iterable<T> {
        /**
         * Each loop over the Iterable asks the sequence for a fresh iterator, so a once-only
         * sequence throws on the second loop.
         */
        override fun iterator(): Iterator<T> {
            return source.iterator()
        }
    }
    return SequenceIterable()
}

/**
 * Returns a sequence containing the results of applying the given [transform] function
 * to each element in the original sequence.
 *
 * The operation is _intermediate_ and _stateless_.
 */
public fun <T, R> Sequence<T>.map(transform: (T) -> R): Sequence<R> {
    // Nothing runs here; transform is applied only as elements are pulled.
    return TransformingSequence(this, transform)
}

/**
 * Appends all elements to the given [destination] collection.
 *
 * The operation is _terminal_ and _stateful_.
 */
public fun <T, C : MutableCollection<in T>> Sequence<T>.toCollection(destination: C): C {
    // Drains the whole sequence, so this never returns for an infinite one.
    for (item in this) destination.add(item)
    // Returns the collection that was passed in, with items added after any it already held.
    return destination
}

/**
 * Returns a [List] containing all elements of this sequence.
 *
 * The operation is _terminal_ and _stateful_.
 */
public fun <T> Sequence<T>.toList(): List<T> {
    // The result is either a new fixed list or the ArrayList itself, typed read-only.
    return this.toMutableList().optimizeReadOnlyList()
}

/** An empty list becomes emptyList() and a one-element list listOf(it); any other list is returned as is. */
private fun <T> List<T>.optimizeReadOnlyList(): List<T> = when (size) {
    0 -> emptyList()
    // One element moves into a fixed single-element list; larger lists keep their ArrayList.
    1 -> listOf(this[0])
    else -> this
}

/**
 * Returns a [MutableList] containing all elements of this sequence.
 *
 * The operation is _terminal_ and _stateful_.
 */
public fun <T> Sequence<T>.toMutableList(): MutableList<T> {
    // The list grows as elements arrive, because the sequence gives no size in advance.
    return toCollection(ArrayList<T>())
}
