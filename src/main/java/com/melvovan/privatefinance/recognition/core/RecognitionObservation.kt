/*
 * Builds and queries a comparison between the transaction fields extracted by rules and by a model
 * for one event. recognitionObservationOf pairs five fields from the two results and treats an
 * Unknown direction as absent. It then wraps the pairs with the event key, source, time and
 * digest. Every derived view on RecognitionObservation returns empty or false when no model result
 * was given, so an observation without a model is never counted as agreeing or informative.
 */
package com.melvovan.privatefinance.recognition.core

/**
 * 一次识别事件的观察记录：规则与大模型各自抽取出的交易字段的比较。
 */
data class RecognitionObservation(
    val eventKey: String,
    val source: String,
    val at: Long,
    val digest: String,
    val comparisons: List<ObservedFieldComparison>,
    val modelAvailable: Boolean,
) {
    init {
        // Blank event keys are rejected at construction with IllegalArgumentException, and the
        // store builds its deduplication key from this value.
        require(eventKey.isNotBlank()) { "eventKey 不能为空" }
    }

    /** 大模型可用时两侧都给出非空且取值不同的字段；未启用模型则始终为空。 */
    val differences: List<ObservedFieldComparison>
        get() = if (!modelAvailable) emptyList() else comparisons.filter { it.isComparable && !it.agrees }

    /** 大模型可用时两侧都给出非空且取值相同的字段；未启用模型则始终为空。 */
    val agreements: List<ObservedFieldComparison>
        get() = if (!modelAvailable) emptyList() else comparisons.filter { it.isComparable && it.agrees }

    /** 大模型可用但未给出取值、而规则给出了，视为该字段由模型漏报。 */
    val omittedByModel: List<ObservedFieldComparison>
        get() = if (!modelAvailable) emptyList()
            else comparisons.filter { !it.ruleValue.isNullOrBlank() && it.modelValue.isNullOrBlank() }

    /** 大模型可用且完全认同规则；未启用模型恒为 false，不会计为“认同”。 */
    val agrees: Boolean
        get() = modelAvailable && agreements.isNotEmpty() && differences.isEmpty() && omittedByModel.isEmpty()

    /** 观察是否“有信息量”：大模型可用且两侧都给出可比值的字段不少于给定数量。 */
    fun isInformative(minimumComparableFields: Int = 2): Boolean {
        if (!modelAvailable) return false
        // With the default threshold of 2, an observation where only amount and currency are
        // comparable qualifies, but one where only amount is comparable does not.
        val comparable = comparisons.count { it.isComparable }
        return comparable >= minimumComparableFields
    }
}

private fun directionOf(result: RecognitionResult?): String? {
    val direction = result?.fields?.direction ?: return null
    // An Unknown direction is mapped to null, so it is treated like a missing value instead of
    // being compared as a real direction.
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
    val modelAvailable = model != null
    // Fields are fixed in the order amount, currency, direction, counterparty,
    // transactionSucceeded. The Boolean is turned into a string so it compares as text like the
    // others.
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
