/*
 * Holds the transaction composer as a Compose State of one immutable ComposerSession. Each mutator
 * replaces the whole value through copy, so readers always see one consistent snapshot. start
 * opens a fresh session, close hides it but keeps the entered fields for reopen, and clear drops
 * everything.
 */
package com.melvovan.privatefinance

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

import com.melvovan.privatefinance.ledger.BookkeepingCatalog

class ComposerSessionState {
    private val _session = mutableStateOf(ComposerSession())
    val session: State<ComposerSession> = _session

    fun start(
        initialIncome: Boolean = false,
        autoVoice: Boolean = false,
    ) {
        // Every field from a previous session is discarded, and the default category follows the
        // chosen direction.
        _session.value = ComposerSession(
            isOpen = true,
            income = initialIncome,
            autoVoicePending = autoVoice,
            category = if (initialIncome) "工资" else "餐饮",
        )
    }

    fun reopen() {
        _session.value = _session.value.copy(isOpen = true)
    }

    fun updateText(text: String) {
        _session.value = _session.value.copy(text = text)
    }

    fun updateIncome(income: Boolean) {
        // The category is swapped only when it belongs to the other direction's list. For example,
        // turning income on with 餐饮 in expenseCategories gives 工资, while a category in neither
        // list is kept. Either change also leaves transfer mode.
        val category = when {
            income && _session.value.category in BookkeepingCatalog.expenseCategories -> "工资"
            !income && _session.value.category in BookkeepingCatalog.incomeCategories -> "餐饮"
            else -> _session.value.category
        }
        _session.value = _session.value.copy(income = income, category = category, transfer = false)
    }

    fun updateTransfer(transfer: Boolean) {
        _session.value = _session.value.copy(
            income = if (transfer) false else _session.value.income,
            transfer = transfer,
        )
    }

    fun updateDestinationAccountId(accountId: String) {
        _session.value = _session.value.copy(destinationAccountId = accountId)
    }

    fun updateDayOffset(offset: Int) {
        // Only today or one day back is allowed: 5 becomes 1 and -2 becomes 0.
        _session.value = _session.value.copy(dayOffset = offset.coerceIn(0, 1))
    }

    fun claimAutoVoice(): Boolean {
        val current = _session.value
        // One-shot check: it is true only while open with a pending request, and it clears the
        // flag, so a second call returns false.
        return (current.isOpen && current.autoVoicePending).also {
            if (it) _session.value = current.copy(autoVoicePending = false)
        }
    }

    fun updateAmount(amount: String) {
        _session.value = _session.value.copy(amount = amount)
    }

    fun updateCategory(category: String) {
        _session.value = _session.value.copy(category = category)
    }

    fun updateAccountId(accountId: String) {
        _session.value = _session.value.copy(accountId = accountId)
    }

    fun close() {
        // Clearing the pending flag stops reopen() from starting voice input again.
        _session.value = _session.value.copy(isOpen = false, autoVoicePending = false)
    }

    fun clear() {
        _session.value = ComposerSession()
    }
}
