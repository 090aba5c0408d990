/*
 * Runs one recognition task through a fixed sequence and returns the final candidates, an overall
 * status, a reason and a log of every step. The caller's rule candidates come first, then the
 * Local location and then the Remote one, then each executor offering that location, then each
 * modality it supports there. Every run, skip, denial or failure is added to the attempt list as a
 * StageAttempt. Executor patches flow through merge into the shared candidate list, which the next
 * executor receives. mergeCandidate settles each field with choose or allowedValue, and after the
 * loops the final candidates decide the status.
 */
package com.melvovan.privatefinance.recognition.core

import java.util.concurrent.CancellationException

/**
 * Keeps no fields; all working state lives in locals of run, so calls do not affect each other.
 */
class RecognitionOrchestrator {
    /**
     * Suspends only inside executor.execute; executor exceptions become Failed attempts, while
     * cancellation propagates out of this call.
     */
    suspend fun run(task: RecognitionOrchestrationTask, executors: List<RecognitionExecutor>, policy: RecognitionOrchestrationPolicy): RecognitionOrchestrationResult {
        // A blank id throws IllegalArgumentException before any attempt is logged.
        require(task.id.isNotBlank())
        val attempts = mutableListOf<StageAttempt>()
        // Normalizing up front drops invalid amounts and derives the currency kind before any
        // executor or completeness check sees them.
        var candidates = task.initialCandidates.map { it.normalize() }
        // The rules stage is logged as Executed even when the caller passed no initial candidates.
        attempts += StageAttempt(task.id, "rules", null, null, RecognitionAttemptState.Executed, "使用调用方提供的规则初始候选")
        val patchTaskWithoutTarget = task.kind == RecognitionTaskKind.Classify || task.kind == RecognitionTaskKind.Complete
        // Classify and Complete tasks only patch existing candidates, so with none supplied every
        // executor is skipped rather than asked to invent one.
        val missingFromEmptyInitialCandidates = patchTaskWithoutTarget && task.initialCandidates.isEmpty()
        // The flag spans both location passes, so a completed local extraction also skips every
        // remote executor.
        var extractionCompleted = false
        for (location in listOf(RecognitionExecutorLocation.Local, RecognitionExecutorLocation.Remote)) {
            val locationAllowed = if (location == RecognitionExecutorLocation.Local) policy.allowLocal else policy.allowRemote
            // An executor is listed under a location if any of its capabilities names it, so one
            // with both locations is visited twice.
            val providers = executors.filter { provider -> provider.capabilities.any { it.location == location } }
            if (!locationAllowed) {
                // A disallowed location is logged once, with the location name standing in as
                // executor id and no modality.
                attempts += StageAttempt(task.id, location.name.lowercase(), location, null, RecognitionAttemptState.Skipped, "当前实验策略未启用${location.label()}")
                continue
            }
            if (providers.isEmpty()) {
                attempts += StageAttempt(task.id, location.name.lowercase(), location, null, RecognitionAttemptState.Skipped, "没有可用${location.label()}执行器")
                continue
            }
            for (executor in providers) {
                // This check runs after the location checks, so a disallowed or empty location
                // still logs its own skip instead.
                if (missingFromEmptyInitialCandidates) {
                    attempts += StageAttempt(
                        taskId = task.id,
                        executorId = executor.id,
                        location = location,
                        modality = null,
                        state = RecognitionAttemptState.Skipped,
                        reason = MISSING_TARGET_REASON,
                    )
                    continue
                }
                // Modalities are tried in enum declaration order, and only those the executor
                // offers at this location pass the next check.
                for (modality in RecognitionExecutorModality.entries) {
                    if (executor.capabilities.none { it.location == location && it.modality == modality }) continue
                    // Remaining combinations are still logged, so the attempt list shows every
                    // capability that was reached.
                    if (extractionCompleted) {
                        attempts += StageAttempt(task.id, executor.id, location, modality, RecognitionAttemptState.Skipped, EXTRACTION_DONE_REASON)
                        continue
                    }
                    if (!task.input.supports(modality)) {
                        attempts += StageAttempt(task.id, executor.id, location, modality, RecognitionAttemptState.Skipped, missingInputReason(modality))
                        continue
                    }
                    // An empty list never counts as complete, so extraction without candidates
                    // always runs; a forced executor runs even when every candidate already has
                    // every requested field.
                    if (policy.forceExecutorId != executor.id && candidates.isNotEmpty() && candidates.all { it.requestedComplete(task.requestedFields) }) {
                        attempts += StageAttempt(task.id, executor.id, location, modality, RecognitionAttemptState.Skipped, "请求字段已完整")
                        continue
                    }
                    // Authorization is checked just before the call and also passed as a lambda,
                    // which stays true for Local so executors can re-check it while working.
                    if (location == RecognitionExecutorLocation.Remote && !policy.remoteAuthorized()) {
                        attempts += StageAttempt(task.id, executor.id, location, modality, RecognitionAttemptState.Denied, "远程授权已拒绝或撤销")
                        continue
                    }
                    try {
                        val patches = executor.execute(
                            modality,
                            RecognitionExecutorRequest(
                                task = task,
                                candidates = candidates,
                                allowedCategoryIds = policy.categoryIds,
                                allowedAccountIds = policy.accountIds,
                                remoteAuthorized = { location != RecognitionExecutorLocation.Remote || policy.remoteAuthorized() },
                            ),
                        )
                        // Results arriving after the caller's state changed are discarded
                        if (!policy.stillCurrent()) {
                            // Late patches are dropped without touching candidates, and the loop
                            // moves on to the executor's next modality.
                            attempts += StageAttempt(task.id, executor.id, location, modality, RecognitionAttemptState.Skipped, "调用方版本或授权已变化，忽略迟到结果")
                            continue
                        }
                        candidates = merge(candidates, patches, task.requestedFields, policy)
                        // A pure extraction that already yields complete candidates stops further executors
                        if (task.initialCandidates.isEmpty() && candidates.isNotEmpty() && candidates.all { it.requestedComplete(task.requestedFields) }) {
                            // Only tasks that began with no candidates set this flag; patch tasks
                            // keep calling every executor.
                            extractionCompleted = true
                        }
                        // The count is of returned patches, not of candidates after merging.
                        attempts += StageAttempt(task.id, executor.id, location, modality, RecognitionAttemptState.Executed, if (patches.isEmpty()) "执行器未返回候选" else "已处理 ${patches.size} 个候选")
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // A failure leaves candidates unchanged and the loop continues with the
                        // next modality.
                        attempts += StageAttempt(task.id, executor.id, location, modality, RecognitionAttemptState.Failed, error.message.orEmpty().ifBlank { "执行器失败" })
                    }
                }
            }
        }
        // Order matters: an empty list fails first, then Ignored needs both the caller's verified
        // flag and an all-NonFinancial list. Unverified NonFinancial candidates fall through to
        // the completeness checks.
        val status = when {
            candidates.isEmpty() -> RecognitionOrchestrationStatus.Failed
            task.initialNonFinancialVerified && candidates.all { it.result.verdict == RecognitionVerdict.NonFinancial } -> RecognitionOrchestrationStatus.Ignored
            candidates.all { it.result.verdict == RecognitionVerdict.Error } -> RecognitionOrchestrationStatus.Failed
            candidates.all { it.requestedComplete(task.requestedFields) } -> RecognitionOrchestrationStatus.PendingReview
            else -> RecognitionOrchestrationStatus.Partial
        }
        val validationReason = when (status) {
            // Either the caller's uncertainty flag or any single ambiguous candidate selects the
            // multi-transaction reason.
            RecognitionOrchestrationStatus.PendingReview -> if (task.multipleTransactionsUncertain || candidates.any { it.ambiguous }) {
                "候选可能对应多笔交易，均需分别核对"
            } else {
                "字段已收集，等待人工核对"
            }
            RecognitionOrchestrationStatus.Ignored -> "候选已确认不是记账场景"
            // Prefers the latest executor failure message, then the missing-target reason, then
            // the generic text.
            RecognitionOrchestrationStatus.Failed -> attempts.lastOrNull { it.state == RecognitionAttemptState.Failed }?.reason
                ?: attempts.lastOrNull { it.reason == MISSING_TARGET_REASON }?.reason
                ?: "没有可用候选"
            // Partial reports the latest failure or denial reason, otherwise a generic
            // incomplete-fields note.
            RecognitionOrchestrationStatus.Partial -> attempts.lastOrNull { it.state == RecognitionAttemptState.Failed || it.state == RecognitionAttemptState.Denied }?.reason ?: "请求字段仍不完整"
        }
        return RecognitionOrchestrationResult(status, validationReason, candidates, attempts)
    }

    /**
     * Folds patches onto current candidates by id and appends the rest, keeping existing
     * candidates in their original order before new ones.
     */
    private fun merge(current: List<RecognitionCandidate>, patches: List<RecognitionCandidatePatch>, requested: Set<RecognitionRequestedField>, policy: RecognitionOrchestrationPolicy): List<RecognitionCandidate> {
        val byId = current.associateBy { it.id }.toMutableMap()
        val appended = mutableListOf<RecognitionCandidate>()
        // byId is updated in place, so a second patch for the same id merges onto the result of
        // the first. New unmatched candidates are numbered after all those already there, so the
        // patches of two executors never share an id.
        patches.forEach { patch ->
            val old = patch.candidateId?.let(byId::get)
            // A patch with a null or unknown candidateId becomes a new candidate.
            if (old == null) {
                appended += RecognitionCandidate(
                    id = if (current.isEmpty()) "candidate-${appended.size + 1}" else patch.candidateId?.ifBlank { null } ?: "unmatched-${current.size + appended.size + 1}",
                    result = patch.result,
                    extras = patch.extras,
                    unmatched = current.isNotEmpty(),
                ).normalize()
            } else {
                byId[old.id] = mergeCandidate(old, patch, requested, policy)
            }
        }
        return current.map { byId.getValue(it.id) } + appended
    }

    private fun mergeCandidate(old: RecognitionCandidate, patch: RecognitionCandidatePatch, requested: Set<RecognitionRequestedField>, policy: RecognitionOrchestrationPolicy): RecognitionCandidate {
        val conflicts = old.result.conflicts.toMutableList()
        // The conflict is noted, but the merged verdict stays Financial.
        if (old.result.verdict == RecognitionVerdict.Financial && patch.result.verdict == RecognitionVerdict.NonFinancial) conflicts += "后层结论与已有财务候选冲突"
        // An invalid incoming amount is treated as absent, so it cannot replace or conflict with
        // the old amount.
        val parsedAmount = patch.result.fields.amount?.takeIf { it.isValidAmount() }
        if (patch.result.fields.amount != null && parsedAmount == null) conflicts += "金额格式无效"
        val picked = old.result.fields.copy(
            amount = choose(requested, old, conflicts, RecognitionRequestedField.Amount, old.result.fields.amount, parsedAmount),
            currency = choose(requested, old, conflicts, RecognitionRequestedField.Currency, old.result.fields.currency, patch.result.fields.currency),
            direction = choose(requested, old, conflicts, RecognitionRequestedField.Direction, old.result.fields.direction.takeIf { it != TransactionDirection.Unknown }, patch.result.fields.direction.takeIf { it != TransactionDirection.Unknown }) ?: TransactionDirection.Unknown,
            counterparty = choose(requested, old, conflicts, RecognitionRequestedField.Counterparty, old.result.fields.counterparty, patch.result.fields.counterparty),
            transactionSucceeded = choose(requested, old, conflicts, RecognitionRequestedField.TransactionSucceeded, old.result.fields.transactionSucceeded, patch.result.fields.transactionSucceeded),
        )
        // A null from allowedValue keeps the old id, which covers unrequested, missing and
        // rejected values.
        val categoryId = allowedValue(requested, old, conflicts, RecognitionRequestedField.Category, patch.extras.categoryId, policy.categoryIds) ?: old.extras.categoryId
        val accountId = allowedValue(requested, old, conflicts, RecognitionRequestedField.Account, patch.extras.accountId, policy.accountIds) ?: old.extras.accountId
        val transactionTime = choose(requested, old, conflicts, RecognitionRequestedField.TransactionTime, old.extras.transactionTimeMillis, patch.extras.transactionTimeMillis)
        // The chosen currency string decides first, then the patch's kind, then the old kind; a
        // picked CNY yields Cny whatever the extras say.
        val currencyKind = currencyKind(picked.currency, patch.extras.currency, old.extras.currency)
        // Error yields to any other verdict, and Financial wins otherwise. Old Error with patch
        // Unknown gives Unknown; Unknown with NonFinancial gives Unknown.
        val mergedVerdict = when {
            patch.result.verdict == RecognitionVerdict.Error && old.result.verdict != RecognitionVerdict.Error -> old.result.verdict
            old.result.verdict == RecognitionVerdict.Error && patch.result.verdict != RecognitionVerdict.Error -> patch.result.verdict
            old.result.verdict == RecognitionVerdict.Financial || patch.result.verdict == RecognitionVerdict.Financial -> RecognitionVerdict.Financial
            old.result.verdict == RecognitionVerdict.NonFinancial && patch.result.verdict == RecognitionVerdict.NonFinancial -> RecognitionVerdict.NonFinancial
            else -> RecognitionVerdict.Unknown
        }
        // Evidence and missing lists are concatenated without duplicates, stage and engine version
        // come from the latest patch, and reviewed is cleared on every merge.
        return old.copy(
            result = old.result.copy(
                verdict = mergedVerdict,
                fields = picked,
                evidence = (old.result.evidence + patch.result.evidence).distinct(),
                conflicts = conflicts.distinct(),
                missing = (old.result.missing + patch.result.missing).distinct(),
                stage = patch.result.stage,
                engineVersion = patch.result.engineVersion,
            ),
            extras = old.extras.copy(categoryId = categoryId, accountId = accountId, transactionTimeMillis = transactionTime, currency = currencyKind),
            reviewed = false,
        )
    }

    // Confirmed fields and differing existing values win over the incoming value; differences are recorded as conflicts
    private fun <T> choose(requested: Set<RecognitionRequestedField>, old: RecognitionCandidate, conflicts: MutableList<String>, field: RecognitionRequestedField, oldValue: T?, newValue: T?): T? {
        // Unrequested fields and null incoming values keep the old value without a conflict.
        if (field !in requested || newValue == null) return oldValue
        // A confirmed field never changes; a differing incoming value is only recorded.
        if (field in old.confirmedFields) {
            if (oldValue != null && oldValue != newValue) conflicts += "已确认${field.label()}与新候选冲突"
            return oldValue
        }
        // Equality is plain ==, so an old amount of 12.00 and an incoming 12.5 conflict and 12.00
        // is kept, and so would 12 against 12.00.
        if (oldValue != null && oldValue != newValue) {
            conflicts += "${field.label()}冲突"
            return oldValue
        }
        return newValue
    }

    /**
     * Returns the value to store, or null so the caller keeps the old id.
     */
    private fun allowedValue(requested: Set<RecognitionRequestedField>, old: RecognitionCandidate, conflicts: MutableList<String>, field: RecognitionRequestedField, value: String?, valid: Set<String>): String? {
        if (field !in requested || value == null) return null
        // A confirmed field returns its own current id without recording any conflict.
        if (field in old.confirmedFields) return if (field == RecognitionRequestedField.Category) old.extras.categoryId else old.extras.accountId
        // Ids outside the policy's allowed set are rejected, so an empty set rejects every value.
        if (value !in valid) {
            conflicts += "${field.label()} ID 无效"
            return null
        }
        return value
    }

    /**
     * Drops an invalid amount with a conflict, derives the currency kind, and marks the candidate
     * normalized and unreviewed.
     */
    private fun RecognitionCandidate.normalize(): RecognitionCandidate {
        val amount = result.fields.amount?.takeIf { it.isValidAmount() }
        val amountConflicts = if (result.fields.amount != null && amount == null) listOf("金额格式无效") else emptyList()
        return copy(result = result.copy(fields = result.fields.copy(amount = amount), conflicts = (result.conflicts + amountConflicts).distinct()), extras = extras.copy(currency = currencyKind(result.fields.currency, extras.currency, RecognitionCandidateCurrency.Unknown)), normalized = true, reviewed = false)
    }

    /**
     * An empty requested set makes every candidate complete.
     */
    private fun RecognitionCandidate.requestedComplete(requested: Set<RecognitionRequestedField>): Boolean = requested.all { field ->
        when (field) {
            RecognitionRequestedField.Amount -> result.fields.amount != null
            RecognitionRequestedField.Currency -> extras.currency != RecognitionCandidateCurrency.Unknown
            RecognitionRequestedField.Direction -> result.fields.direction != TransactionDirection.Unknown
            RecognitionRequestedField.Counterparty -> result.fields.counterparty != null
            RecognitionRequestedField.TransactionSucceeded -> result.fields.transactionSucceeded != null
            RecognitionRequestedField.Category -> extras.categoryId != null
            RecognitionRequestedField.Account -> extras.accountId != null
            RecognitionRequestedField.TransactionTime -> extras.transactionTimeMillis != null
        }
    }

    private fun RecognitionInput.supports(modality: RecognitionExecutorModality) = when (modality) {
        // Text input needs non-blank structured text, and image input needs a non-null image
        // reference.
        RecognitionExecutorModality.Text -> structuredText.isNotBlank()
        RecognitionExecutorModality.Image -> imageRef != null
    }

    private fun missingInputReason(modality: RecognitionExecutorModality) = when (modality) {
        RecognitionExecutorModality.Text -> "没有可用文字输入"
        RecognitionExecutorModality.Image -> "没有可用图片输入"
    }

    /**
     * Allows 1 to 9 integer digits and up to 2 decimals, and the value must be positive: 0.00,
     * 1.234, -5 and ten-digit values all fail.
     */
    private fun String.isValidAmount(): Boolean = matches(Regex("[0-9]{1,9}(?:\\.[0-9]{1,2})?")) && toBigDecimalOrNull()?.signum() == 1

    /**
     * Any non-null string other than CNY, for example USD, counts as Foreign; with no string the
     * requested kind wins unless it is Unknown.
     */
    private fun currencyKind(value: String?, requested: RecognitionCandidateCurrency, previous: RecognitionCandidateCurrency): RecognitionCandidateCurrency = when {
        value == "CNY" -> RecognitionCandidateCurrency.Cny
        value != null -> RecognitionCandidateCurrency.Foreign
        requested != RecognitionCandidateCurrency.Unknown -> requested
        else -> previous
    }

    /**
     * These labels are embedded in the skip reasons for disallowed or empty locations.
     */
    private fun RecognitionExecutorLocation.label() = if (this == RecognitionExecutorLocation.Local) "端侧" else "远端"

    /**
     * These field labels are embedded in the conflict messages.
     */
    private fun RecognitionRequestedField.label() = when (this) {
        RecognitionRequestedField.Amount -> "金额"
        RecognitionRequestedField.Currency -> "币种"
        RecognitionRequestedField.Direction -> "方向"
        RecognitionRequestedField.Counterparty -> "交易对象"
        RecognitionRequestedField.TransactionSucceeded -> "成功状态"
        RecognitionRequestedField.Category -> "分类"
        RecognitionRequestedField.Account -> "账户"
        RecognitionRequestedField.TransactionTime -> "交易时间"
    }

    /**
     * run matches MISSING_TARGET_REASON by equality when picking a Failed reason, so changing its
     * text keeps that lookup consistent.
     */
    private companion object {
        const val EXTRACTION_DONE_REASON = "本次提取已产出候选，不再重复识别同一输入"
        const val MISSING_TARGET_REASON = "任务缺少目标候选，不能凭空补全"
    }
}
