/*
 * Orders posted entries by eventSeq from highest to lowest, by swapping the compareValues
 * arguments.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.ledger.PostedEntry

class EventSeqDescendingComparator : Comparator<PostedEntry> {
    override fun compare(a: PostedEntry, b: PostedEntry): Int = compareValues(b.eventSeq, a.eventSeq)
}
