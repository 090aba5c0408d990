/*
 * Tags where a confirmation came from and marks the user-driven ones as reliable learning labels.
 */
package com.melvovan.privatefinance.ledger

enum class ConfirmationSource {
    UserConfirmed,
    UserCorrected,
    AutoPosted,
    Experiment,
    LegacyUnknown;

    val isReliableLearningLabel: Boolean
        get() = this == UserConfirmed || this == UserCorrected

    companion object {
        // Unknown values are not learning labels.
        fun fromPersisted(value: String?): ConfirmationSource =
            entries.firstOrNull { it.name == value } ?: LegacyUnknown
    }
}
