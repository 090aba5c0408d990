/*
 * Adapts remote recognition to the executor contract by reading the current config and grant from
 * settings, turning each call into a text, image or classification request on a remote client, and
 * mapping the outcome to candidate patches. Config, usage and call context are reloaded on every
 * call, so capabilities and readiness follow the latest grant rather than any cached state.
 * Missing input, grant or authorization yields an empty list, while blocked or failed outcomes are
 * thrown as errors. Remote results are attached to existing candidates by comparing the fields
 * each candidate already knows.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RecognitionCandidate
import com.melvovan.privatefinance.recognition.core.RecognitionCandidateExtras
import com.melvovan.privatefinance.recognition.core.RecognitionCandidatePatch
import com.melvovan.privatefinance.recognition.core.RecognitionExecutor
import com.melvovan.privatefinance.recognition.core.RecognitionExecutorCapability
import com.melvovan.privatefinance.recognition.core.RecognitionExecutorLocation
import com.melvovan.privatefinance.recognition.core.RecognitionExecutorModality
import com.melvovan.privatefinance.recognition.core.RecognitionExecutorRequest
import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionTaskKind
import com.melvovan.privatefinance.recognition.core.RemoteDataKind
import com.melvovan.privatefinance.recognition.core.RemoteRequestContext
import com.melvovan.privatefinance.recognition.core.RemoteStage
import com.melvovan.privatefinance.recognition.core.TransactionDirection

import java.time.LocalDate

/**
 * “远端”执行入口：把文本、截图交给远端候选识别。
 *
 * 它只返回候选补丁，调用前需经用户授权。
 */
class RemoteRecognitionExecutor(
    private val settings: RemoteRecognitionSettings,
    /** Without one, each call uses a client for the active profile's protocol (custom or standard). */
    private val client: RemoteRecognitionClient? = null,
    /** 按图片引用取图片字节。 */
    private val prepareImage: suspend (String) -> ByteArray = {
        error("该入口没有图片材料")
    },
    private val imageNetworkAllowed: () -> Boolean = { true },
    /** 该次分析是否启用实验模型。 */
    private val experimentEnabled: () -> Boolean = { true },
    private val today: LocalDate = LocalDate.now(),
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) : RecognitionExecutor {
    override val id: String = "remote"

    override val capabilities: Set<RecognitionExecutorCapability>
        get() {
            // Without a grant the executor advertises no capability at all.
            val grant = settings.loadConfig().grant() ?: return emptySet()
            return buildSet {
                // Text is offered when either the Text or the Classify stage is granted, so a
                // grant holding only Classify still advertises Text.
                if (RemoteStage.Text in grant.stages || RemoteStage.Classify in grant.stages) {
                    add(RecognitionExecutorCapability(
                        RecognitionExecutorLocation.Remote,
                        RecognitionExecutorModality.Text,
                    ))
                }
                if (RemoteStage.Vision in grant.stages) {
                    add(RecognitionExecutorCapability(
                        RecognitionExecutorLocation.Remote,
                        RecognitionExecutorModality.Image,
                    ))
                }
            }
        }

    // Uses the same grant check as capabilities and reloads the config on each read.
    override val isReady: Boolean get() = settings.loadConfig().grant() != null

    override suspend fun execute(
        modality: RecognitionExecutorModality,
        request: RecognitionExecutorRequest,
    ): List<RecognitionCandidatePatch> {
        // Classify tasks branch off before the general context is built; any non-text modality
        // gets an empty list, so an image pass over a classify task does nothing.
        if (request.task.kind == RecognitionTaskKind.Classify) {
            if (modality != RecognitionExecutorModality.Text) return emptyList()
            return classifyRemote(request)
        }
        val config = settings.loadConfig()
        // The custom config is passed only when customModel is set, otherwise null.
        val client = client ?: RemoteRecognitionClient(customConfig = config.takeIf { it.customModel })
        val grant = config.grant() ?: return emptyList()
        val callContext = settings.callContext()
        val usage = settings.loadUsage(today)
        val limits = config.limits()
        // The time and the experiment flag are read once, so the reservation callback and the
        // client see the same values.
        val now = nowMillis()
        val experiment = experimentEnabled()
        // The client invokes this with its own request context to reserve usage; grant, limits,
        // time and flag are fixed at this point.
        val reserve: (RemoteRequestContext) -> RemoteUsageReservation? = { req ->
            settings.reserve(req, experiment, grant, limits, now, today)
        }
        // The last argument joins profile id and configuration revision, e.g. profile p1 at
        // revision 3 gives remote/p1/3.
        val ctx = { stage: RemoteStage, kind: RemoteDataKind ->
            remoteRequestContext(
                request.task.input,
                callContext,
                stage,
                kind,
                "remote/${callContext.profileId}/${callContext.configurationRevision}",
            )
        }

        val outcome = when (modality) {
            RecognitionExecutorModality.Text -> {
                val text = request.task.input.structuredText
                // Blank text stops here, before authorization is even checked.
                if (text.isBlank()) return emptyList()
                val context = ctx(RemoteStage.Text, RemoteDataKind.Text)
                // An unauthorized request returns empty instead of throwing, and no client call is
                // made.
                if (!request.remoteAuthorized()) return emptyList()
                client.interpretText(context, grant, usage, limits, experiment, callContext.token, text, reserve, now, today)
            }
            RecognitionExecutorModality.Image -> {
                val ref = request.task.input.imageRef ?: return emptyList()
                // 不允许图片联网时不拉取图片字节。
                if (!imageNetworkAllowed()) error("远端视觉已停：当前不是 Wi-Fi")
                // Bytes are fetched before the authorization check; the default prepareImage
                // throws, so any image-capable caller must supply one.
                val image = prepareImage(ref)
                val context = ctx(RemoteStage.Vision, RemoteDataKind.Image)
                if (!request.remoteAuthorized()) return emptyList()
                client.interpretImage(
                    context,
                    grant,
                    usage,
                    limits,
                    experiment,
                    callContext.token,
                    image,
                    request.task.input.structuredText,
                    reserve,
                    now,
                    today,
                )
            }
        }
        // Only Success produces patches; Blocked and Failed become IllegalStateException via
        // error, so the caller sees a failure rather than an empty result.
        return when (outcome) {
            is RemoteCallOutcome.Success -> patchesFrom(request, outcome.response.results)
            is RemoteCallOutcome.Blocked -> error(RemoteErrors.blocked(outcome.reason))
            is RemoteCallOutcome.Failed -> error(outcome.message)
        }
    }

    /** 分类是独立的窄任务：无资格当场放弃，有资格走窄请求并校验单值输出。 */
    private suspend fun classifyRemote(request: RecognitionExecutorRequest): List<RecognitionCandidatePatch> {
        // Blank ids are dropped; with an empty whitelist there is nothing the remote answer could
        // match.
        val allowed = request.allowedCategoryIds.filter { it.isNotBlank() }
        if (allowed.isEmpty()) return emptyList()
        val config = settings.loadConfig()
        val client = client ?: RemoteRecognitionClient(customConfig = config.takeIf { it.customModel })
        // With remote classification switched off the task ends here, before the grant is
        // consulted.
        if (!config.allowRemoteClassify) return emptyList()
        val grant = config.grant() ?: return emptyList()
        val text = request.task.input.structuredText
        if (text.isBlank()) return emptyList()
        val callContext = settings.callContext()
        val usage = settings.loadUsage(today)
        val limits = config.limits()
        val now = nowMillis()
        val experiment = experimentEnabled()
        val reserve: (RemoteRequestContext) -> RemoteUsageReservation? = { req ->
            settings.reserve(req, experiment, grant, limits, now, today)
        }
        val context = remoteRequestContext(
            request.task.input,
            callContext,
            RemoteStage.Classify,
            RemoteDataKind.Text,
            "remote/${callContext.profileId}/${callContext.configurationRevision}",
        )
        if (!request.remoteAuthorized()) return emptyList()
        // The answer is trimmed before the whitelist check, so " food\n" matches an allowed
        // "food".
        val category = when (val outcome = client.interpretClassify(
            context,
            grant,
            usage,
            limits,
            experiment,
            callContext.token,
            text,
            allowed,
            reserve,
            now,
            today,
        )) {
            is RemoteClassifyOutcome.Success -> outcome.category
            is RemoteClassifyOutcome.Blocked -> error(RemoteErrors.blocked(outcome.reason))
            is RemoteClassifyOutcome.Failed -> error(outcome.message)
        }.trim()
        // 校验单值输出：出现白名单外的值整体拒绝。
        val valid = category.takeIf { it in allowed }
        // A valid category is stamped onto every candidate with its result unchanged; with no
        // candidates the list is empty even when the category matched.
        return valid?.let { matched ->
            request.candidates.map { candidate ->
                RecognitionCandidatePatch(
                    candidateId = candidate.id,
                    result = candidate.result,
                    extras = RecognitionCandidateExtras(categoryId = matched),
                )
            }
        } ?: emptyList()
    }

    private fun patchesFrom(
        request: RecognitionExecutorRequest,
        results: List<RecognitionResult>,
    ): List<RecognitionCandidatePatch> {
        // Classify tasks never produce result patches through this path.
        if (request.task.kind == RecognitionTaskKind.Classify) return emptyList()
        if (results.isEmpty()) return emptyList()
        // With no candidates, each remote result becomes a patch with a null candidate id.
        return if (request.candidates.isEmpty()) {
            results.map { result ->
                RecognitionCandidatePatch(
                    candidateId = null,
                    result = result,
                    extras = RecognitionCandidateExtras(),
                )
            }
        } else {
            // A candidate id is attached only when exactly one candidate corresponds; zero or
            // several matches leave it null, e.g. two candidates both with amount 12.5 and nothing
            // else known give null for a result of 12.5.
            results.map { result ->
                RecognitionCandidatePatch(
                    candidateId = request.candidates.filter { candidate -> corresponds(candidate, result) }
                        .singleOrNull()?.id,
                    result = result,
                    extras = RecognitionCandidateExtras(),
                )
            }
        }
    }

    // Decides whether a remote result describes the same transaction as an existing candidate,
    // judged only on fields the candidate already has.
    private fun corresponds(
        candidate: RecognitionCandidate,
        result: RecognitionResult,
    ): Boolean {
        val existing = candidate.result.fields
        val incoming = result.fields
        // Pairs whose existing value is null are filtered out, and Unknown direction is treated as
        // null, so it never forces a mismatch.
        val knownValues = listOf(
            existing.amount to incoming.amount,
            existing.currency to incoming.currency,
            existing.direction.takeIf { it != TransactionDirection.Unknown } to
                incoming.direction.takeIf { it != TransactionDirection.Unknown },
            existing.counterparty to incoming.counterparty,
            existing.transactionSucceeded to incoming.transactionSucceeded,
        ).filter { (left, _) -> left != null }
        // At least one known field is required, and every known field must be present and equal in
        // the result; e.g. candidate amount 12.5 with no currency against result 12.5 CNY matches,
        // a result with null amount does not, and an all-null candidate matches nothing.
        return knownValues.isNotEmpty() && knownValues.all { (left, right) -> right != null && left == right }
    }
}
