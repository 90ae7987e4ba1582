/*
 * Adapts an indexed source to Iterator through subclass-supplied size and get.
 */
package com.github.cytavel.utils

abstract class ArrayIterator<T> : Iterator<T> {
    private var count = 0

    abstract val size: Int
    abstract fun get(index: Int): T

    override fun hasNext(): Boolean {
        return count < size
    }

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        // Reads the current index, then advances it; hasNext re-reads size each time.
        return get(count++)
    }
}
