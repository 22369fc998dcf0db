/*
 * Orders saved-title changes by ascending sequence number alone, ignoring card and result.
 */
package com.mitato.android.core.account

internal class SavedTitleChangeSequenceComparator : Comparator<SavedTitleChange> {
    override fun compare(o1: SavedTitleChange, o2: SavedTitleChange): Int =
        compareValues(o1.sequence, o2.sequence)
}
