/*
 * Walks the items of a ClipData by index through ArrayIterator's size and get.
 */
package com.github.cytavel.utils

import android.content.ClipData

class ClipDataIterator(private val data: ClipData) : ArrayIterator<ClipData.Item>() {
    override val size get() = data.itemCount
    override fun get(index: Int): ClipData.Item = data.getItemAt(index)
}
