/*
 * Runs one model classification for a draft's category and writes the result to the ledger only if
 * the request is still current. A classification target is built from the draft, the task is keyed
 * by a fresh per-draft revision and submitted at foreground priority, and the category is read
 * from the result candidate that matches that target. A message is posted in every case, but the
 * ledger is refreshed only when a category came back.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.ledger.DraftInput
import com.melvovan.privatefinance.notify.DraftClassificationSnapshot
import com.melvovan.privatefinance.notify.TrustedNotificationIntake
import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationResult
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationTask
import com.melvovan.privatefinance.recognition.core.RecognitionQueueOutcome
import com.melvovan.privatefinance.recognition.core.RecognitionQueuePriority
import com.melvovan.privatefinance.recognition.core.RecognitionRequestedField
import com.melvovan.privatefinance.recognition.core.RecognitionSource
import com.melvovan.privatefinance.recognition.core.RecognitionTaskKey
import com.melvovan.privatefinance.recognition.core.RecognitionTaskKind

internal class MainViewModelCompleteDraftCategory(
    private val id: String,
    private val input: DraftInput,
    private val viewModel: MainViewModel,
    private val source: RecognitionSource,
    private val snapshot: MainViewModel.DraftCategoryTaskSnapshot,
    private val vocabulary: Set<String>,
    private val draft: DraftClassificationSnapshot
) {
    suspend fun execute() {
        // The payee is both the only initial candidate and the only target, so its id is what the
        // result is searched by.
        val payee = TrustedNotificationIntake.classifyTarget(id, input)
        val taskId = "draft:category:$id"
        // This revision goes into the task key, the input and the policy, and is checked again
        // after submission to tell whether this request is still the current one.
        val revision =
            viewModel.nextDraftCategoryTaskRevision(id)
        // Structured text joins the description, an optional merchant line and an amount line with
        // newlines. For example, a null description, counterparty X and amount 12.50 give two
        // lines: the merchant line with X and the amount line with 12.50 and the currency.
        val result = viewModel.services.recognition.submit(
            RecognitionTaskKey(
                taskId,
                revision,
                "category"
            ),
            RecognitionQueuePriority.Foreground,
            RecognitionOrchestrationTask(
                id = taskId,
                input = RecognitionInput(
                    id = taskId,
                    revision = revision,
                    source = source,
                    capturedAt = input.occurredAt,
                    structuredText = listOfNotNull(
                        input.description,
                        input.counterparty?.let { "商户：$it" },
                        "金额：${input.amount.toPlainString()} ${input.currency}"
                    ).joinToString("\n")
                ),
                requestedFields = setOf(
                    RecognitionRequestedField.Category
                ),
                initialCandidates = listOf(payee),
                kind =
                    RecognitionTaskKind.Classify,
                targetCandidateIds = setOf(payee.id)
            ),
            viewModel.draftClassifyPolicy(
                snapshot = snapshot,
                requestRevision = revision
            )
        )
        // This is null for any outcome other than Executed, when no candidate has the payee id, or
        // when that candidate has no categoryId.
        val category =
            (result as? RecognitionQueueOutcome.Executed<RecognitionOrchestrationResult>)
                ?.value?.candidates
                ?.firstOrNull {
                    it.id == payee.id
                }?.extras?.categoryId
        if (category == null) {
            viewModel.postMessage(
                "模型未能给出词表内的分类，请手动选择"
            )
            return
        }
        // Only write the category if no newer request has replaced this one.
        val applied = if (
            viewModel.isDraftCategoryTaskCurrent(
                snapshot = snapshot,
                requestRevision = revision
            )
        ) {
            // The write receives the allowed vocabulary and the draft snapshot taken earlier, and
            // its Boolean result decides which message is shown.
            viewModel.services.ledger.withBook { book ->
                TrustedNotificationIntake.applyModelCategory(
                    book = book,
                    draftId = id,
                    categoryName = category,
                    allowedCategories = vocabulary,
                    expectedSnapshot = draft
                )
            }
        } else {
            false
        }
        viewModel.postMessage(
            if (applied) {
                "已按模型识别补全分类：$category"
            } else {
                "草稿已变化，模型分类未写入，请重新核对"
            }
        )
        viewModel.refreshLedger()
    }
}
