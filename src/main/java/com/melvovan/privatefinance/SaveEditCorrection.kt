package com.melvovan.privatefinance

import com.melvovan.privatefinance.ledger.DraftInput
import com.melvovan.privatefinance.ledger.PostedEntry

/**
 * The correction is keyed by the revised entry's id, paired with the pre-edit draft.
 */
internal fun MainViewModel.saveEditCorrection(revised: PostedEntry, before: DraftInput) = services.ledger.withBook { it.correctEntry(revised.id, before) }
