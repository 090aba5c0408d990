/*
 * Turns a model's recognition of a financial message into a narrow rule built from fixed anchor
 * phrases, and manages that rule's life from candidate to shadow, ready, enabled, paused, revoked
 * or expired. It also remembers content the model judged non-financial, keyed by an HMAC
 * fingerprint. proposeRule keeps a rule only if match reproduces the model's fields. reviewShadow
 * counts independent user-labelled samples until the rule is ReadyToEnable, enable then lets
 * matchEnabled use it, and normalizeRules and pruneMemories apply expiry and capacity limits. The
 * object holds no state: every change comes back as a copied LearnedRule that the caller must
 * store.
 */
package com.melvovan.privatefinance.recognition.core

import java.math.BigDecimal
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object LearningManagement {
    /**
     * Thirty days in milliseconds, 2,592,000,000; new candidates and rules with no expiry get this
     * lifetime.
     */
    const val CANDIDATE_RULE_TTL_MS = 30L * 24L * 60L * 60L * 1_000L
    /**
     * One day in milliseconds, 86,400,000; the lifetime of a remembered non-financial fingerprint.
     */
    const val EXACT_MEMORY_TTL_MS = 24L * 60L * 60L * 1_000L

    fun proposeRule(
        id: String,
        input: RecognitionInput,
        text: String,
        modelResult: RecognitionResult,
        now: Long,
        sampleFingerprint: String = input.id,
    ): LearnedRule? {
        // Only complete financial results from the text or vision model are learned, so a result
        // that a rule produced is never turned into a new rule.
        if (!modelResult.completeFinancial ||
            modelResult.stage !in setOf(RecognitionStage.TextModel, RecognitionStage.VisionModel)
        ) return null
        if (text.isBlank()) return null
        // For each field, the first evidence whose offsets really cover its stated text in this
        // string is used; if any of the three fields lacks such evidence, no rule is proposed.
        val amountEvidence = modelResult.evidence
            .firstOrNull { it.field == "amount" && text.validFor(it) }
            ?: return null
        val directionEvidence = modelResult.evidence
            .firstOrNull { it.field == "direction" && text.validFor(it) }
            ?: return null
        val transactionEvidence = modelResult.evidence
            .firstOrNull { it.field == "transactionSucceeded" && text.validFor(it) }
            ?: return null
        // lastIndexOf searches backward from the amount's start. An allowed anchor qualifies if it
        // begins at most 12 characters before the amount: one starting 5 characters before
        // qualifies, one starting 15 before does not. Among qualifying anchors the longest wins.
        val amountAnchor = FiniteRuleDefinition.ALLOWED_AMOUNT_ANCHORS
            .filter { anchor ->
                val index = text.lastIndexOf(anchor, amountEvidence.start)
                index >= 0 && amountEvidence.start - index <= 12
            }
            .maxByOrNull { it.length }
            ?: return null
        // The evidence text must equal an allowed phrase exactly; a longer span that merely
        // contains one is rejected.
        val directionAnchor = directionEvidence.text
            .takeIf { it in FiniteRuleDefinition.ALLOWED_DIRECTION_ANCHORS }
            ?: return null
        val successAnchor = transactionEvidence.text
            .takeIf { it in FiniteRuleDefinition.ALLOWED_SUCCESS_ANCHORS }
            ?: return null
        // When one phrase serves as both direction and success evidence, it is listed as required
        // only once.
        val requiredAnchors = listOf(directionAnchor, successAnchor).distinct()
        // Any exception thrown while building the definition gives no rule instead of reaching the
        // caller.
        val definition = runCatching {
            FiniteRuleDefinition(
                source = input.source,
                sourceId = input.sourceId,
                sourceVersion = input.sourceVersion,
                requiredAnchors = requiredAnchors,
                amountAnchor = amountAnchor,
                directionAnchor = directionAnchor,
                successAnchor = successAnchor,
            )
        }.getOrNull() ?: return null
        // The new rule is replayed on the same input. Since match always reports CNY, a model
        // result in another currency, or with a different amount or direction, discards the rule
        // here.
        val replay = match(definition, input, text) ?: return null
        if (!replay.sameFinancialFields(modelResult)) return null
        return LearnedRule(
            id = id,
            originInputId = input.id,
            originSampleFingerprint = sampleFingerprint,
            definition = definition,
            createdAt = now,
            expiresAt = now + CANDIDATE_RULE_TTL_MS,
        )
    }

    /**
     * Produces a result only when the input's source scope fits, the anchor rules hold, exactly
     * one amount with a CNY marker follows the amount anchor, and the direction anchor maps to a
     * known direction.
     */
    fun match(
        definition: FiniteRuleDefinition,
        input: RecognitionInput,
        text: String,
        stage: RecognitionStage = RecognitionStage.Rules,
        engineVersion: String = "learned-rule/1",
    ): RecognitionResult? {
        // A null sourceId or sourceVersion in the definition accepts any value on the input.
        if (input.source != definition.source ||
            definition.sourceId?.let { input.sourceId != it } == true ||
            definition.sourceVersion?.let { input.sourceVersion != it } == true
        ) return null
        // Anchors are checked by plain containment anywhere in the text, with no regard to
        // position or order.
        if (definition.requiredAnchors.any { text.contains(it).not() } ||
            definition.forbiddenAnchors.any { text.contains(it) }
        ) return null
        // The groups are 1 = currency prefix, 2 = yen sign, 3 = the number and 4 = the suffix.
        // Commas are accepted only in groups of three, with up to 2 decimals; that alternative is
        // tried first, so plain digits do not stop at the comma. For example, "实付：¥1,234.50"
        // yields 1234.50.
        val amountPattern = Regex(
            "${Regex.escape(definition.amountAnchor)}[：:\\s]*" +
                "(?:(人民币|CNY|RMB)\\s*)?([¥￥]?)\\s*" +
                "((?:[1-9][0-9]{0,2}(?:,[0-9]{3})+|0|[1-9][0-9]*)(?:\\.[0-9]{1,2})?)" +
                "(人民币|CNY|RMB|元)?",
            RegexOption.IGNORE_CASE,
        )
        // Matches without any CNY marker (prefix word, yen sign or suffix) are dropped, as are
        // zero amounts, so "实付：12" with neither ¥ nor 元 yields nothing.
        val amounts = amountPattern.findAll(text)
            .mapNotNull { match ->
                val amount = match.groupValues[3].replace(",", "").toBigDecimalOrNull()
                val hasCnyEvidence = match.groupValues[1].isNotBlank() ||
                    match.groupValues[2].isNotBlank() ||
                    match.groupValues[4].isNotBlank()
                if (amount == null || amount <= BigDecimal.ZERO || !hasCnyEvidence) {
                    null
                } else {
                    // stripTrailingZeros makes "12.50" and "12.5" equal for the distinct check
                    // below. It can turn 1,200 into 1.2E+3, which toPlainString later prints as
                    // "1200".
                    match to amount.stripTrailingZeros()
                }
            }
            .toList()
        // No matches gives a distinct count of 0 and returns null, and differing amounts return
        // null as well.
        if (amounts.map { it.second }.distinct().size != 1) return null
        // Two matches of the same value pass the check above but still fail here, so exactly one
        // qualifying match must exist.
        val amount = amounts.singleOrNull() ?: return null
        // Only these phrases map to a direction; any other anchor gives Unknown, and the method
        // returns null just after.
        val direction = when (definition.directionAnchor) {
            "已付款", "已支付", "付款成功", "支付成功" -> TransactionDirection.Expense
            "已到账", "已收款", "到账成功", "收款成功" -> TransactionDirection.Income
            "已退款", "退款成功" -> TransactionDirection.Refund
            "已转账", "转账成功" -> TransactionDirection.Transfer
            else -> TransactionDirection.Unknown
        }
        if (direction == TransactionDirection.Unknown) return null
        // The first occurrence of each anchor is reported as evidence. Definitions from
        // proposeRule list both anchors as required, so these searches find them.
        val directionStart = text.indexOf(definition.directionAnchor)
        val successStart = text.indexOf(definition.successAnchor)
        return RecognitionResult(
            verdict = RecognitionVerdict.Financial,
            stage = stage,
            fields = RecognitionFields(
                amount = amount.second.toPlainString(),
                currency = "CNY",
                direction = direction,
                transactionSucceeded = true,
            ),
            evidence = listOf(
                TextEvidence(
                    text = amount.first.value,
                    start = amount.first.range.first,
                    endExclusive = amount.first.range.last + 1,
                    field = "amount",
                ),
                TextEvidence(
                    text = definition.directionAnchor,
                    start = directionStart,
                    endExclusive = directionStart + definition.directionAnchor.length,
                    field = "direction",
                ),
                TextEvidence(
                    text = definition.successAnchor,
                    start = successStart,
                    endExclusive = successStart + definition.successAnchor.length,
                    field = "transactionSucceeded",
                ),
            ).distinct(),
            engineVersion = engineVersion,
        )
    }

    /**
     * Among enabled rules not yet expired at now, exactly one must match; when two or more match,
     * the ambiguity returns null. The engine version records which rule id and version produced
     * the result.
     */
    fun matchEnabled(
        rules: List<LearnedRule>,
        input: RecognitionInput,
        text: String,
        now: Long,
    ): Pair<LearnedRule, RecognitionResult>? = rules
        .filter {
            it.lifecycle == LearnedRuleLifecycle.Enabled &&
                (it.expiresAt == null || it.expiresAt > now)
        }
        .mapNotNull { rule ->
            match(rule.definition, input, text, RecognitionStage.Rules, "learned-rule/${rule.id}/v${rule.version}")
                ?.let { rule to it }
        }
        .singleOrNull()

    /**
     * Applies one user-labelled sample to a candidate or shadow rule and returns the updated rule,
     * the rule's own result and whether the sample agreed.
     */
    fun reviewShadow(
        rule: LearnedRule,
        input: RecognitionInput,
        text: String,
        expected: RecognitionResult?,
        shouldMatch: Boolean,
        sampleFingerprint: String = input.id,
    ): ShadowReview {
        if (rule.lifecycle !in setOf(LearnedRuleLifecycle.Candidate, LearnedRuleLifecycle.Shadow)) {
            return ShadowReview(rule, null, false, "当前规则状态不接受新的影子标注")
        }
        // The sample that created the rule cannot confirm it; older rules without a sample
        // fingerprint compare against the origin input id.
        if (sampleFingerprint == (rule.originSampleFingerprint ?: rule.originInputId)) {
            return ShadowReview(rule, null, false, "生成候选的样本不能同时作为独立验证")
        }
        // Each fingerprint counts once across the positive, negative and failed sets.
        if (sampleFingerprint in rule.positiveSampleIds ||
            sampleFingerprint in rule.negativeSampleIds ||
            sampleFingerprint in rule.failedSampleIds
        ) {
            return ShadowReview(rule, null, false, "该样本已经验证过")
        }
        val actual = match(rule.definition, input, text)
        // A positive label passes only if the expected result is complete and the rule reproduces
        // its amount, currency, direction and success flag. A negative label passes only if the
        // rule does not match.
        val passed = when (shouldMatch) {
            true -> expected != null && expected.completeFinancial &&
                actual != null && actual.sameFinancialFields(expected)
            false -> actual == null
        }
        // A disagreeing sample pauses the rule immediately and is recorded as failed.
        val updated = when {
            passed && shouldMatch -> rule.copy(positiveSampleIds = rule.positiveSampleIds + sampleFingerprint)
            passed -> rule.copy(negativeSampleIds = rule.negativeSampleIds + sampleFingerprint)
            else -> rule.copy(
                lifecycle = LearnedRuleLifecycle.Paused,
                failedSampleIds = rule.failedSampleIds + sampleFingerprint,
                pauseReason = "影子验证出现字段冲突或误命中",
            )
        }
        // The lifecycle is recomputed from all counts. Any failed sample keeps it Paused. For
        // example, 5 positives and 1 negative give ReadyToEnable, while 5 positives and 0
        // negatives stay Shadow. A passing Candidate becomes Shadow.
        return ShadowReview(
            rule = updated.copy(
                lifecycle = when {
                    updated.failedSampleIds.isNotEmpty() -> LearnedRuleLifecycle.Paused
                    updated.positiveSampleIds.size >= SHADOW_POSITIVE_THRESHOLD &&
                        updated.negativeSampleIds.size >= SHADOW_NEGATIVE_THRESHOLD -> LearnedRuleLifecycle.ReadyToEnable
                    else -> LearnedRuleLifecycle.Shadow
                },
                acknowledged = false,
            ),
            matchedResult = actual,
            accepted = passed,
            reason = if (passed) "影子验证通过" else "影子结果与用户标注不一致，规则已暂停",
        )
    }

    fun enable(rule: LearnedRule): LearnedRule {
        // require throws IllegalArgumentException for a rule in any other state, so shadow review
        // must finish first.
        require(rule.lifecycle == LearnedRuleLifecycle.ReadyToEnable) { "规则尚未达到启用门槛" }
        return rule.copy(lifecycle = LearnedRuleLifecycle.Enabled, pauseReason = null, acknowledged = false)
    }

    /**
     * Like every lifecycle change in this object, this resets acknowledged to false.
     */
    fun pause(rule: LearnedRule, reason: String): LearnedRule =
        rule.copy(lifecycle = LearnedRuleLifecycle.Paused, pauseReason = reason, acknowledged = false)

    fun revoke(rule: LearnedRule): LearnedRule =
        rule.copy(lifecycle = LearnedRuleLifecycle.Revoked, pauseReason = "用户撤销", acknowledged = false)

    /**
     * Computes HMAC-SHA256 over the source scope and modality, then the content, and returns 64
     * lowercase hex characters. Null sourceId or sourceVersion become empty strings, so null and
     * "" give the same fingerprint. A secret shorter than 16 bytes throws
     * IllegalArgumentException.
     */
    fun exactFingerprint(
        secret: ByteArray,
        input: RecognitionInput,
        modality: ExactMemoryModality,
        content: ByteArray,
    ): String {
        require(secret.size >= 16)
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(secret, "HmacSHA256"))
        }
        val prefix = "${input.source}|${input.sourceId.orEmpty()}|${input.sourceVersion.orEmpty()}|$modality|"
            .toByteArray(Charsets.UTF_8)
        mac.update(prefix)
        return mac.doFinal(content).joinToString("") { "%02x".format(it) }
    }

    fun rememberExactNonFinancial(
        id: String,
        secret: ByteArray,
        input: RecognitionInput,
        modality: ExactMemoryModality,
        content: ByteArray,
        result: RecognitionResult,
        now: Long,
    ): ExactNegativeMemory? {
        // Only a model's non-financial verdict that cites scene evidence, on non-empty content, is
        // remembered.
        if (result.verdict != RecognitionVerdict.NonFinancial ||
            result.stage !in setOf(RecognitionStage.TextModel, RecognitionStage.VisionModel) ||
            content.isEmpty() ||
            result.evidence.any { it.field == "scene" }.not()
        ) return null
        return ExactNegativeMemory(
            id = id,
            source = input.source,
            sourceId = input.sourceId,
            sourceVersion = input.sourceVersion,
            modality = modality,
            fingerprint = exactFingerprint(secret, input, modality, content),
            reason = "模型以场景证据确认非记账",
            createdAt = now,
            expiresAt = now + EXACT_MEMORY_TTL_MS,
        )
    }

    fun findExactMemory(
        memories: List<ExactNegativeMemory>,
        secret: ByteArray,
        input: RecognitionInput,
        modality: ExactMemoryModality,
        content: ByteArray,
        now: Long,
        positiveRuleMatched: Boolean,
        hasNewFinancialEvidence: Boolean,
    ): ExactNegativeMemory? {
        // A positive rule match or new financial evidence always skips the negative memory, so it
        // can never override a financial reading.
        if (positiveRuleMatched || hasNewFinancialEvidence || content.isEmpty()) return null
        val fingerprint = exactFingerprint(secret, input, modality, content)
        // The scope fields are compared as well as the fingerprint; the first enabled, unexpired
        // entry that fits is returned.
        return memories.firstOrNull {
            it.enabled &&
                it.expiresAt > now &&
                it.source == input.source &&
                it.sourceId == input.sourceId &&
                it.sourceVersion == input.sourceVersion &&
                it.modality == modality &&
                it.fingerprint == fingerprint
        }
    }

    /**
     * Drops entries that have expired at or before now, then keeps the 100 newest by creation
     * time.
     */
    fun pruneMemories(memories: List<ExactNegativeMemory>, now: Long): List<ExactNegativeMemory> =
        memories.filter { it.expiresAt > now }
            .sortedByDescending { it.createdAt }
            .take(EXACT_MEMORY_CAPACITY)

    fun normalizeRules(rules: List<LearnedRule>, now: Long): List<LearnedRule> =
        rules.map {
            // Rules without an expiry, other than revoked or expired ones, get createdAt plus
            // thirty days.
            val expirable = it.expiresAt == null &&
                it.lifecycle !in setOf(LearnedRuleLifecycle.Revoked, LearnedRuleLifecycle.Expired)
            val withExpiry = if (expirable) {
                it.copy(expiresAt = it.createdAt + CANDIDATE_RULE_TTL_MS)
            } else {
                it
            }
            // An expiry equal to now already counts as expired, which matches matchEnabled
            // treating only expiresAt greater than now as live.
            val expired = withExpiry.expiresAt != null &&
                withExpiry.expiresAt <= now &&
                withExpiry.lifecycle !in
                setOf(LearnedRuleLifecycle.Revoked, LearnedRuleLifecycle.Expired)
            val expiredRule = if (expired) {
                withExpiry.copy(
                    lifecycle = LearnedRuleLifecycle.Expired,
                    pauseReason = "规则已到期",
                    acknowledged = false,
                )
            } else {
                withExpiry
            }
            // A rule holding any failed sample is forced to Paused unless it is already paused,
            // revoked or expired.
            if (expiredRule.failedSampleIds.isNotEmpty() &&
                expiredRule.lifecycle !in
                setOf(LearnedRuleLifecycle.Paused, LearnedRuleLifecycle.Revoked, LearnedRuleLifecycle.Expired)
            ) {
                expiredRule.copy(
                    lifecycle = LearnedRuleLifecycle.Paused,
                    pauseReason = "影子验证失败记录存在",
                    acknowledged = false,
                )
            } else {
                expiredRule
            }
        }.sortedWith(
            // Active rules first, then newest first
            compareByDescending<LearnedRule> {
                when (it.lifecycle) {
                    LearnedRuleLifecycle.Enabled -> 3
                    LearnedRuleLifecycle.ReadyToEnable -> 2
                    LearnedRuleLifecycle.Candidate, LearnedRuleLifecycle.Shadow -> 1
                    else -> 0
                }
            }.thenByDescending { it.createdAt },
        ).take(RULE_CAPACITY)

    /**
     * Checks that the evidence span is non-empty, lies within the string, and covers exactly the
     * claimed text; for example, start 3 and end 9 must select those six characters.
     */
    private fun String.validFor(evidence: TextEvidence): Boolean =
        evidence.start >= 0 &&
            evidence.endExclusive in (evidence.start + 1)..length &&
            substring(evidence.start, evidence.endExclusive) == evidence.text

    /**
     * compareTo treats "12.5" and "12.50" as equal. A missing or unparsable amount on either side
     * gives false.
     */
    private fun RecognitionResult.sameFinancialFields(other: RecognitionResult): Boolean {
        val firstAmount = fields.amount?.toBigDecimalOrNull()
        val secondAmount = other.fields.amount?.toBigDecimalOrNull()
        return firstAmount != null && secondAmount != null && firstAmount.compareTo(secondAmount) == 0 &&
            fields.currency == other.fields.currency &&
            fields.direction == other.fields.direction &&
            fields.transactionSucceeded == other.fields.transactionSucceeded
    }

    /**
     * A rule needs at least 5 confirmed positive samples and 1 confirmed negative sample to reach
     * ReadyToEnable.
     */
    const val SHADOW_POSITIVE_THRESHOLD = 5

    const val SHADOW_NEGATIVE_THRESHOLD = 1

    /**
     * The most negative memories that pruneMemories keeps.
     */
    const val EXACT_MEMORY_CAPACITY = 100

    /**
     * The most rules that normalizeRules keeps.
     */
    const val RULE_CAPACITY = 100
}
