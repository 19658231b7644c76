// The sequences library's example: the words given as arguments go through each of its operations.
package example

import sequences.asIterable
import sequences.asSequence
import sequences.map
import sequences.toCollection
import sequences.toList
import sequences.toMutableList

fun main(args: Array<String>) {
    val words = listOf(*args)
    // Each operation gets a fresh iterator, because a sequence built on an iterator can be read
    // only once.
    println("asSequence().map { uppercase }.toList(): " + words.iterator().asSequence().map { it.uppercase() }.toList())
    println("toMutableList(): " + words.iterator().asSequence().toMutableList())
    // A sorted set orders and drops duplicates: "b a b" prints [a, b].
    println("toCollection(sorted set): " + words.iterator().asSequence().toCollection(sortedSetOf()))
    val once = words.iterator().asSequence().asIterable()
    println("asIterable(), first pass: " + once.joinToString(" "))
    // The second pass is expected to throw IllegalStateException; if it does not, nothing is
    // printed.
    try {
        once.joinToString(" ")
    } catch (e: IllegalStateException) {
        println("asIterable(), second pass: ${e.message}")
    }
}
