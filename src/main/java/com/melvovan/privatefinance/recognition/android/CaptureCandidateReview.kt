/*
 * Turns recognition candidates into review records: it keeps financial verdicts, maps direction to
 * a type string, keeps only positive parsable amounts, flags non-CNY currency and builds capture
 * keys. Its functions hold no state and don't depend on each other.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RecognitionCandidate
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import com.melvovan.privatefinance.recognition.core.TransactionDirection
import java.math.BigDecimal

object CaptureCandidateReview {

    enum class CurrencyAdmission { ConfirmedCny, Foreign, Unknown }

    /**
     * Amount is null when it is missing, unparsable or not above zero, and directionConfirmed
     * needs both a known direction and no blocking conflict.
     */
    data class Review(
        val candidateId: String,
        val transactionType: String?,
        val amount: BigDecimal?,
        val counterparty: String?,
        val directionConfirmed: Boolean,
        val unsupportedCurrency: Boolean,
        val currency: String?,
    )

    /**
     * A blank string counts as Unknown, not Foreign, and the match is exact, so "cny" is Foreign.
     */
    fun currencyAdmission(currency: String?): CurrencyAdmission = when {
        currency == "CNY" -> CurrencyAdmission.ConfirmedCny
        !currency.isNullOrBlank() -> CurrencyAdmission.Foreign
        else -> CurrencyAdmission.Unknown
    }


    /** Keeps only the candidates whose verdict is financial. */
    fun financial(candidates: List<RecognitionCandidate>): List<RecognitionCandidate> =
        candidates.filter { it.result.verdict == RecognitionVerdict.Financial }

    /**
     * conflictsBlockDirection only clears directionConfirmed, and transactionType still carries
     * the mapped direction; an amount of "-5" gives null, and "12.50" gives 12.50.
     */
    fun review(candidate: RecognitionCandidate, conflictsBlockDirection: Boolean = false): Review {
        val fields = candidate.result.fields
        // Unknown is removed first, so the inner Unknown branch only keeps the when exhaustive.
        val type = fields.direction.takeIf { it != TransactionDirection.Unknown }?.let {
            when (it) {
                TransactionDirection.Expense -> "expense"
                TransactionDirection.Income -> "income"
                TransactionDirection.Transfer -> "transfer"
                TransactionDirection.Refund -> "refund"
                TransactionDirection.Unknown -> null
            }
        }
        // Unlike currencyAdmission, this flags a blank currency as unsupported, because only null
        // is exempt.
        return Review(
            candidateId = candidate.id,
            transactionType = type,
            amount = fields.amount?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 },
            counterparty = fields.counterparty,
            directionConfirmed = type != null && !conflictsBlockDirection,
            unsupportedCurrency = fields.currency != null && fields.currency != "CNY",
            currency = fields.currency,
        )
    }

    /** Builds the capture key; the candidate id is appended only when a capture holds several candidates. */
    fun fingerprint(captureFingerprint: String?, candidateId: String?, multiple: Boolean, draftId: String): String = when {
        // Without a capture fingerprint the draft id keys the capture, and candidateId is ignored.
        captureFingerprint == null -> "capture:$draftId"
        // A null candidateId becomes the text "null" in the key.
        multiple -> "capture:$captureFingerprint#$candidateId"
        else -> "capture:$captureFingerprint"
    }
}
