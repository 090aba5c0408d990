package com.melvovan.privatefinance.ledger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Synchronized in-memory ledger with an observable revision stream. */
class LedgerStore(val book: LedgerBook) {
    private val _revisions = MutableStateFlow(0L)
    val revisions: StateFlow<Long> = _revisions

    /**
     * Every completed call bumps the revision, whether or not block changed anything. A throw
     * skips the bump. The block gets the book both as receiver and as its argument.
     */
    fun <T> withBook(block: LedgerBook.(LedgerBook) -> T): T = synchronized(this) {
        val result = book.block(book)
        _revisions.value = _revisions.value + 1
        result
    }

    /**
     * Locked read that leaves the revision unchanged.
     */
    fun <T> peek(block: LedgerBook.(LedgerBook) -> T): T = synchronized(this) {
        book.block(book)
    }
}
