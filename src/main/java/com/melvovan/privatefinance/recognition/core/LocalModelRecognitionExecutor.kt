/*
 * Adapts an on-device model runtime to the RecognitionExecutor interface. Each property read
 * fetches the runtime again from the provider, while execute takes one runtime and uses it for the
 * whole call. Execute first checks that the modality is supported and the model is loaded. It then
 * runs classification or extraction on the Default dispatcher, while a sibling coroutine passes
 * scope cancellation to the runtime through a LocalModelCancellation token that carries the
 * timeout. Extraction turns model results into candidate patches, and classification attaches a
 * category only when it is allowed.
 */
package com.melvovan.privatefinance.recognition.core

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 把集中调度的模态执行映射到端侧多模态模型运行时。 */
public class LocalModelRecognitionExecutor(
    private val runtimeProvider: () -> LocalModelRuntime,
    private val timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS,
) : RecognitionExecutor {
    /**
     * Calls the provider on every access, so id, capabilities and isReady may each see a different
     * runtime; execute reads it once so its checks and calls all hit the same instance.
     */
    private val runtime: LocalModelRuntime
        get() = runtimeProvider()

    init {
        // Zero, negative or over-120000 values throw IllegalArgumentException at construction.
        require(timeoutMillis in 1..120_000) { "端侧任务超时必须为 1..120000 毫秒" }
    }

    override val id: String
        get() = "local:${runtime.runtimeId}"

    override val capabilities: Set<RecognitionExecutorCapability>
        get() =
            runtime.supportedModalities
                .map { RecognitionExecutorCapability(RecognitionExecutorLocation.Local, it.toModality()) }
                .toSet()

    override val isReady: Boolean
        get() = runtime.isLoaded

    override suspend fun execute(
        modality: RecognitionExecutorModality,
        request: RecognitionExecutorRequest,
    ): List<RecognitionCandidatePatch> {
        val currentRuntime = runtime
        // An unsupported modality quietly yields an empty list, while an unloaded runtime on the
        // next line throws IllegalStateException.
        if (currentRuntime.supportedModalities.none { it.toModality() == modality }) return emptyList()
        check(currentRuntime.isLoaded) { "端侧模型尚未加载，无法执行${modality.label()}" }
        val cancellation = LocalModelCancellation(timeoutMillis)
        return coroutineScope {
            val scopeJob = coroutineContext[Job]
            // Forwards cancellation of the enclosing scope to the runtime.
            val cancellationLinker =
                launch(start = CoroutineStart.UNDISPATCHED) {
                    try {
                        awaitCancellation()
                    } finally {
                        // The linker is also cancelled during normal cleanup; only an inactive
                        // scope (cancelled or failing) triggers runtime.cancel, so successful runs
                        // never cancel the runtime.
                        if (scopeJob?.isActive == false) currentRuntime.cancel(cancellation)
                    }
                }
            try {
                withContext(Dispatchers.Default) {
                    // Only Classify tasks classify; every other task kind is treated as
                    // extraction.
                    when (request.task.kind) {
                        RecognitionTaskKind.Classify -> classifyCandidates(currentRuntime, modality, request, cancellation)
                        else -> extractCandidates(currentRuntime, modality, request, cancellation)
                    }
                }
            } finally {
                // Without this, coroutineScope would wait forever for the linker child stuck in
                // awaitCancellation.
                cancellationLinker.cancel()
            }
        }
    }

    private fun extractCandidates(
        currentRuntime: LocalModelRuntime,
        modality: RecognitionExecutorModality,
        request: RecognitionExecutorRequest,
        cancellation: LocalModelCancellation,
    ): List<RecognitionCandidatePatch> =
        if (request.candidates.isEmpty()) {
            // With no existing candidates, the model reads the raw input against a neutral
            // context, and each result becomes a patch with a null candidateId.
            currentRuntime
                .interpretCandidates(request.task.input, neutralContext(), cancellation)
                .map { result ->
                    RecognitionCandidatePatch(
                        candidateId = null,
                        result = result,
                        extras = RecognitionCandidateExtras(),
                    )
                }
        } else {
            request.candidates.flatMap { candidate ->
                val results = currentRuntime.interpretCandidates(request.task.input, candidate.result, cancellation)
                // For candidate "c1", zero results drop it, one result keeps id "c1", and three
                // results yield "c1#segment-0", "c1#segment-1" and "c1#segment-2".
                when {
                    results.isEmpty() -> emptyList()
                    results.size == 1 ->
                        listOf(
                            RecognitionCandidatePatch(
                                candidateId = candidate.id,
                                result = results.single(),
                                extras = RecognitionCandidateExtras(),
                            ),
                        )
                    else ->
                        results.mapIndexed { index, result ->
                            RecognitionCandidatePatch(
                                candidateId = "${candidate.id}#segment-$index",
                                result = result,
                                extras = RecognitionCandidateExtras(),
                            )
                        }
                }
            }
        }

    private fun classifyCandidates(
        currentRuntime: LocalModelRuntime,
        modality: RecognitionExecutorModality,
        request: RecognitionExecutorRequest,
        cancellation: LocalModelCancellation,
    ): List<RecognitionCandidatePatch> {
        // Only the text modality classifies; image requests return nothing.
        if (modality != RecognitionExecutorModality.Text) return emptyList()
        val allowedCategoryIds = request.allowedCategoryIds
        if (allowedCategoryIds.isEmpty()) return emptyList()
        // An empty target list means every candidate is classified.
        val targetedCandidates =
            if (request.task.targetCandidateIds.isEmpty()) {
                request.candidates
            } else {
                request.candidates.filter { candidate -> candidate.id in request.task.targetCandidateIds }
            }
        return targetedCandidates.mapNotNull { candidate ->
            val categoryId =
                currentRuntime
                    .classifyCategory(request.task.input, candidate.result, allowedCategoryIds, cancellation)
                    ?.trim()
                    ?.takeIf { it in allowedCategoryIds }
            // A null answer or one not in the allowed set after trimming drops the candidate; "
            // food " is kept as "food" only if "food" is allowed.
            categoryId?.let {
                RecognitionCandidatePatch(
                    candidateId = candidate.id,
                    result = candidate.result,
                    extras = RecognitionCandidateExtras(categoryId = it),
                )
            }
        }
    }

    private fun RecognitionExecutorModality.label(): String =
        if (this == RecognitionExecutorModality.Text) "文本任务" else "视觉任务"

    /**
     * Placeholder context for extraction without candidates, with an unknown verdict at the input
     * stage.
     */
    private fun neutralContext(): RecognitionResult =
        RecognitionResult(
            verdict = RecognitionVerdict.Unknown,
            missing = listOf("尚未提取"),
            stage = RecognitionStage.Input,
            engineVersion = "none",
        )

    public companion object {
        public const val DEFAULT_TIMEOUT_MILLIS: Long = 90_000
    }
}

/**
 * Vision runtime use maps to the Image modality, and Text maps to Text.
 */
public fun LocalModelUse.toModality(): RecognitionExecutorModality =
    when (this) {
        LocalModelUse.Text -> RecognitionExecutorModality.Text
        LocalModelUse.Vision -> RecognitionExecutorModality.Image
    }
