/*
 * Wraps ClipData items and SortedList elements as Kotlin Iterables, so they work with for-loops
 * and collection operations. Each iterator() call builds a fresh iterator over the receiver, so
 * the same Iterable can be traversed more than once.
 */
@file:JvmName("ArrayIteratorKt")

package com.github.cytavel.utils

import android.content.ClipData
import androidx.recyclerview.widget.SortedList

fun ClipData.asIterable(): Iterable<ClipData.Item> {
    return object : Iterable<ClipData.Item> {
        override fun iterator(): Iterator<ClipData.Item> {
            return ClipDataIterator(this@asIterable)
        }
    }
}

fun <T> SortedList<T>.asIterable(): Iterable<T> {
    return object : Iterable<T> {

        override fun iterator(): Iterator<T> {
            return SortedListIterator<T>(this@asIterable)
        }
    }
}
