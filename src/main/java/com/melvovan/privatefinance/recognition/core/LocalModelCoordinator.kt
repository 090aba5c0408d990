/*
 * Runs a local model on recognition input only after every gate check passes, and pairs each
 * result with a next-step decision. interpret first fills runtime details into the environment and
 * checks it against the catalog. It then loads the model when a directory is given, interprets the
 * input and verifies the evidence. Every returned result passes through finish, and cancellation
 * unloads the runtime before rethrowing.
 */
package com.melvovan.privatefinance.recognition.core

import java.nio.file.Path
import java.util.concurrent.CancellationException

/**
 * 端侧运行时的编排入口。
 *
 * 它先执行全部硬门禁，门禁通过后才调用运行时。
 */
class LocalModelCoordinator(
    private val runtime: LocalModelRuntime,
    private val verifier: LocalModelEvidenceVerifier = TextModelEvidenceVerifier,
    private val catalog: LocalModelCatalog = LocalModelCatalog.EMPTY
) {
    fun interpret(
        manifest: LocalModelManifest?,
        environment: LocalModelEnvironment,
        input: RecognitionInput,
        current: RecognitionResult,
        cancellation: LocalModelCancellation,
        directory: Path? = null
    ): LocalModelInterpretation {
        // Values from the environment win, and the runtime only fills missing ids. Availability
        // needs both the environment flag and the runtime's own check.
        val gatedEnvironment = environment.copy(
            runtimeId = environment.runtimeId ?: runtime.runtimeId,
            runtimeVersion = environment.runtimeVersion ?: runtime.runtimeVersion,
            runtimeAvailable = environment.runtimeAvailable && runtime.isAvailable()
        )
        val checks = LocalModelGate.inspect(manifest, gatedEnvironment, catalog)
        // The blocker list holds the keys of failed checks only, in the order the gate returned
        // them.
        val gate = LocalModelGateResult(checks.filterNot { it.passed }.map { it.key })
        if (!gate.allowed) {
            // A blocked gate never reaches the runtime. The current result is kept but forced to
            // Unknown, with the joined blocker keys added to missing, and the routing policy
            // follows the experiment flag.
            return finish(input, current.copy(
                verdict = RecognitionVerdict.Unknown,
                missing = current.missing + ("端侧模型门禁未通过：" + gate.blockers.joinToString())
            ), gate, checks, runtimeInvoked = false, policy = RecognitionPolicy(experimentEnabled = gatedEnvironment.experimentEnabled))
        }
        cancellation.throwIfCancelled()
        if (directory != null && manifest != null) {
            try {
                // A false load returns Unknown yet still reports the runtime as invoked.
                if (!runtime.load(directory, manifest, cancellation)) {
                    return finish(input, unknown("端侧模型未能加载"), gate, checks, runtimeInvoked = true)
                }
            } catch (error: CancellationException) {
                // Cancellation during loading unloads the runtime before the exception propagates.
                runtime.unload(); throw error
            }
        }
        return try {
            cancellation.throwIfCancelled()
            val interpreted = runtime.interpret(input, current, cancellation)
            // Output whose evidence fails verification becomes Unknown but keeps the interpreted
            // engine version.
            val verified = if (verifier.verify(input, interpreted)) {
                interpreted
            } else {
                unknown("端侧模型证据未通过校验", interpreted.engineVersion)
            }
            finish(input, verified, gate, checks, runtimeInvoked = true)
        } catch (error: CancellationException) {
            runtime.unload(); throw error
        }
    }

    /**
     * The engine version falls back to the runtime id, both by default and when null is passed.
     */
    private fun unknown(reason: String, engineVersion: String? = runtime.runtimeId) = RecognitionResult(
        verdict = RecognitionVerdict.Unknown,
        missing = listOf(reason),
        stage = RecognitionStage.TextModel,
        engineVersion = engineVersion ?: runtime.runtimeId
    )

    private fun finish(
        input: RecognitionInput,
        result: RecognitionResult,
        gate: LocalModelGateResult,
        checks: List<LocalModelGateCheck>,
        runtimeInvoked: Boolean,
        policy: RecognitionPolicy = RecognitionPolicy(true, true)
    ): LocalModelInterpretation {
        // The policy copy turns off the text and vision model stages before routing.
        val decision = RecognitionRouter.decide(input, result, policy.copy(textModelEnabled = false, visionModelEnabled = false))
        // A complete financial result overrides the router's decision with pending review.
        val pending = if (result.completeFinancial) {
            RecognitionDecision(
                action = RecognitionNextAction.CompletePendingReview,
                reason = "字段完整，等待核对"
            )
        } else decision
        return LocalModelInterpretation(result, pending, gate, checks, runtimeInvoked)
    }
}
