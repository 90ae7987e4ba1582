/*
 * Walks a RecyclerView SortedList by index through ArrayIterator's size and get.
 */
package com.github.cytavel.utils

import androidx.recyclerview.widget.SortedList

class SortedListIterator<T>(private val list: SortedList<T>) : ArrayIterator<T>() {
    override val size get() = list.size()
    override fun get(index: Int): T = list[index]
}
