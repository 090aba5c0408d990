package com.melvovan.privatefinance.ledger

/**
 * Single immutable UI snapshot of the ledger screen.
 */
data class LedgerUiState(
    val netWorth: String = "0.00",
    val monthIncome: String = "0.00",
    val monthExpense: String = "0.00",
    val savingsRate: String = "—",
    val pending: List<PendingRow> = emptyList(),
    val entries: List<EntryRowUi> = emptyList(),
    val accounts: List<AccountRowUi> = emptyList(),
    val categories: List<Pair<String, String>> = emptyList(),
    val dailyReport: List<ReportPointUi> = emptyList(),
    val monthlyReport: List<ReportPointUi> = emptyList(),
    val reportCategories: List<ReportCategoryUi> = emptyList(),
    val dailyCategories: List<ReportCategoryUi> = emptyList(),
    val monthlyCategories: List<ReportCategoryUi> = emptyList(),
    val dailyExpenseTotal: String = "0.00",
    val monthlyExpenseTotal: String = "0.00",
    val dailyUntil: Long = Long.MAX_VALUE,
    val dailyFrom: Long = 0L,
    val monthlyFrom: Long = 0L,
    val reportUntil: Long = Long.MAX_VALUE,
    val seq: Long = 0L,
    val lastSyncedSeq: Long = 0L,
    val pendingUpload: Long = 0L,
    // Display label for the last sync.
    val lastSyncLabel: String = "从未同步",
    val unsyncedDays: Int = 0,
    val syncWarning: Boolean = false,
    val backupConfigured: Boolean = false,
    val remainingBudget: String = "—",
    val dailyBudget: String = "—",
    val budgetDetail: String = "未设置月度可变支出上限",
    /** Default account id; empty when none is set. */
    val defaultAccountId: String = "",
)
