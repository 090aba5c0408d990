@file:JvmName("RecognitionObservationKt")

package com.melvovan.privatefinance.recognition.core

/**
 * Unknown becomes null, so it counts as no value rather than a direction that can agree or differ.
 */
private fun directionOf(result: RecognitionResult?): String? {
    val direction = result?.fields?.direction ?: return null
    return direction.takeIf { it != TransactionDirection.Unknown }?.name
}

/**
 * 由规则结果与（可选的）大模型结果装配一次观察记录。
 * [model] 为 null 表示未启用大模型识别。
 */
fun recognitionObservationOf(
    eventKey: String,
    source: String,
    at: Long,
    digest: String,
    rules: RecognitionResult,
    model: RecognitionResult?,
): RecognitionObservation {
    // With no model, all five comparisons still exist with an empty model side, and modelAvailable
    // hides them from every derived list.
    val modelAvailable = model != null
    // Booleans are compared as their strings, so true on both sides agrees as "true".
    val comparisons = listOf(
        ObservedFieldComparison("amount", rules.fields.amount, model?.fields?.amount),
        ObservedFieldComparison("currency", rules.fields.currency, model?.fields?.currency),
        ObservedFieldComparison("direction", directionOf(rules), directionOf(model)),
        ObservedFieldComparison("counterparty", rules.fields.counterparty, model?.fields?.counterparty),
        ObservedFieldComparison(
            "transactionSucceeded",
            rules.fields.transactionSucceeded?.toString(),
            model?.fields?.transactionSucceeded?.toString(),
        ),
    )
    return RecognitionObservation(
        eventKey = eventKey,
        source = source,
        at = at,
        digest = digest,
        comparisons = comparisons,
        modelAvailable = modelAvailable,
    )
}
