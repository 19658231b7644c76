/*
 * Tests the sequences package: mapping and collecting sequences built from iterators, the
 * once-only rule on such sequences and their iterable views, lazy mapping, and the list types
 * toList returns for zero and one elements.
 */
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import sequences.asIterable
import sequences.asSequence
import sequences.constrainOnce
import sequences.map
import sequences.toCollection
import sequences.toList
import sequences.toMutableList

class SequencesTest {

    @Test
    fun wordsGoThroughTheOperationsInOrder() {
        val words = listOf("pear", "apple", "fig")
        // Each assertion builds a fresh iterator because an iterator-backed sequence allows only
        // one pass.
        assertEquals(listOf(4, 5, 3), words.iterator().asSequence().map { it.length }.toList())
        assertEquals(words, words.iterator().asSequence().toMutableList())
        assertEquals(words, words.iterator().asSequence().toCollection(ArrayList()))
    }

    @Test
    fun onceOnlySequenceThrowsOnSecondPassAndIsNotWrappedTwice() {
        val once = listOf(1, 2).iterator().asSequence()
        assertEquals(listOf(1, 2), once.toList())
        // The toList pass has used up the single allowed iteration.
        assertThrows(IllegalStateException::class.java) { once.iterator() }
        val iterable = listOf(1).iterator().asSequence().asIterable()
        assertEquals(listOf(1), iterable.map { it })
        assertThrows(IllegalStateException::class.java) { iterable.iterator() }
        // An already once-only sequence must come back as the same object.
        assertSame(once, once.constrainOnce())
    }

    @Test
    fun mapTransformsOnlyAsElementsArePulled() {
        val seen = ArrayList<Int>()
        val iterator = sequenceOf(1, 2, 3).map { seen.add(it); it * 10 }.iterator()
        // Nothing is mapped before next() pulls an element.
        assertEquals(emptyList<Int>(), seen)
        assertEquals(10, iterator.next())
        assertEquals(listOf(1), seen)
    }

    @Test
    fun toListGivesTheEmptyAndOneElementLists() {
        assertSame(emptyList<Int>(), emptySequence<Int>().toList())
        // Checks the JVM class name, so one element yields a singleton list.
        assertEquals("SingletonList", sequenceOf(7).toList().javaClass.simpleName)
        assertEquals(listOf(7), sequenceOf(7).toList())
    }
}
