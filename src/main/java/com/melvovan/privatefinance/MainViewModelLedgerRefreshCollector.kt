/*
 * Collects a Long flow and reloads the ledger on each emission, ignoring the emitted value.
 */
package com.melvovan.privatefinance

import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelLedgerRefreshCollector(
    private val viewModel: MainViewModel
) : FlowCollector<Long> {

    override suspend fun emit(value: Long) {
        viewModel.refreshLedger()
    }
}
