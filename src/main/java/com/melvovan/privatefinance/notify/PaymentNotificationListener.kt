/*
 * Turns payment notifications posted on the device into ledger drafts or entries, one coroutine
 * per notification on a shared IO scope. Each notification's title and text parts are digested,
 * and the digest is written to the seen-notification table before any ledger work, which
 * deduplicates reposts. The notification is then classified and committed under the ledger book.
 * If it stays actionable without a draft and remote sending is allowed, a learned rule, the
 * negative memory or the remote model supplies a candidate that is committed as a proposal, and
 * the model's answer feeds rule learning. The event revisions and the learning lock live in the
 * companion, so every listener instance in the process shares them.
 */
package com.melvovan.privatefinance.notify

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.melvovan.privatefinance.AppServices
import com.melvovan.privatefinance.data.SeenNotification
import com.melvovan.privatefinance.recognition.android.RecognitionLearningSettings
import com.melvovan.privatefinance.recognition.core.BasicFinanceRuleEngine
import com.melvovan.privatefinance.recognition.core.ExactMemoryModality
import com.melvovan.privatefinance.recognition.core.LearningManagement
import com.melvovan.privatefinance.recognition.core.RecognitionCandidate
import com.melvovan.privatefinance.recognition.core.RecognitionCandidateCurrency
import com.melvovan.privatefinance.recognition.core.RecognitionCandidateExtras
import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationPolicy
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationResult
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationTask
import com.melvovan.privatefinance.recognition.core.RecognitionQueueOutcome
import com.melvovan.privatefinance.recognition.core.RecognitionRequestedField
import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionSource
import com.melvovan.privatefinance.recognition.core.RecognitionTaskKey
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import com.melvovan.privatefinance.recognition.core.TransactionDirection
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Android hands every posted notification here; payment ones become drafts (or, when allowed,
 * posted entries) in the app's ledger, through the same process-wide services as the app.
 */
class PaymentNotificationListener : NotificationListenerService() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later notifications still
     * run; onDestroy cancels everything still in flight.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val services by lazy { AppServices.of(this) }
    /**
     * Read once, as UTF-8, on first use inside the try in handle; an asset failure there is caught
     * like any other failure, and lazy tries again on the next notification.
     */
    private val templates by lazy { assets.open(TEMPLATES).use { it.readBytes().decodeToString() } }

    override fun onListenerConnected() = services.notificationHealth.markConnected()

    override fun onListenerDisconnected() {
        val health = services.notificationHealth
        health.markDisconnected()
        // A rebind is requested only when claimRebind agrees, given whether listener access is
        // still granted.
        if (health.claimRebind(isNotificationListenerAccessGranted(this))) requestPaymentNotificationListenerRebind(this)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Returns at once, so several notifications may be handled in parallel.
        scope.launch { handle(sbn) }
    }

    /**
     * Drops the revision tracked for this notification's event key.
     */
    override fun onNotificationRemoved(sbn: StatusBarNotification) = revisions.forget(eventKeyOf(sbn))

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    internal suspend fun handle(sbn: StatusBarNotification) {
        val health = services.notificationHealth
        // Counted for every callback, including duplicates that return below.
        health.markCallback()
        val extras = sbn.notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        // Parts come in this order: text, big text, sub text, then each text line. Missing extras
        // are skipped.
        val parts = listOf(Notification.EXTRA_TEXT, Notification.EXTRA_BIG_TEXT, Notification.EXTRA_SUB_TEXT)
            .mapNotNull { extras.getCharSequence(it)?.toString() } +
            extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).orEmpty().map { it.toString() }
        val pkg = sbn.packageName
        val at = sbn.postTime
        // The same content block as classify digests, so one notification has one fingerprint.
        val digest = TrustedNotificationIntake.digestOf(pkg, "$title\n" + parts.filter(String::isNotBlank).distinct().joinToString("\n"))
        val seen = services.database.seenNotifications()
        // A result of -1 is taken as "digest already recorded", so a repeated notification stops
        // here before touching the ledger.
        if (seen.insert(SeenNotification(digest, at)) == -1L) return
        val eventKey = eventKeyOf(sbn)
        // The revision and instance id tie classify, the model task key and the proposal to this
        // posting of the event.
        val stamp = revisions.revisionOf(eventKey, digest)
        // One settings snapshot serves classification, commit and the remote gate alike.
        val settings = services.autoSettings.state.value
        try {
            // Declared var because the negative-memory, proposal and learned-rule paths each
            // replace it.
            var result = services.ledger.withBook { book ->
                when (val decision = TrustedNotificationIntake.classify(
                    book, settings, pkg, title, parts, at, templates, eventKey, stamp.revision, stamp.instanceId,
                )) {
                    is NotificationDecision.Settled -> decision.result
                    is NotificationDecision.Ready ->
                        TrustedNotificationIntake.commit(book, settings, decision, services.templates.activeRules(book))
                }
            }
            // An actionable notification the rules could not write goes to the model, when allowed.
            if (result.disposition == NotificationListDisposition.Actionable && result.draftId == null &&
                NotificationRemoteGate.sendAllowed(settings, result.source, services.remoteSettings.loadConfig().grant()?.sources)
            ) {
                // Built exactly like the digested block: title, newline, then the non-blank parts
                // with duplicates removed, joined by newlines.
                val text = "$title\n" + parts.filter(String::isNotBlank).distinct().joinToString("\n")
                val input = RecognitionInput(stamp.instanceId, stamp.revision, RecognitionSource.Notification, at, text, sourceId = pkg)
                val learning = RecognitionLearningSettings(services.settings)
                val state = learning.load()
                val now = System.currentTimeMillis()
                // An enabled learned rule reads the text in the model's place.
                val learned = LearningManagement.matchEnabled(state.rules, input, text, now)
                // A text the model judged no payment is not sent again, unless a fresh financial signal shows.
                val memory = if (!state.negativeMemoryEnabled) null else LearningManagement.findExactMemory(
                    state.memories, learning.secret(), input, ExactMemoryModality.StructuredText, text.toByteArray(), now,
                    positiveRuleMatched = learned != null,
                    hasNewFinancialEvidence = BasicFinanceRuleEngine.interpret(text).verdict == RecognitionVerdict.Financial,
                )
                // A memory hit skips the model and only annotates the result with the memory's
                // reason.
                if (memory != null) {
                    result = result.copy(message = "负样本记忆命中：${memory.reason}，未请求模型", reasonCode = "EXACT_NEGATIVE_MEMORY", parseStage = "learning")
                } else {
                    // A learned match becomes a single CNY candidate with id "learned-<rule id>";
                    // otherwise the remote model is asked.
                    val candidates = learned?.let { (rule, read) ->
                        listOf(RecognitionCandidate("learned-${rule.id}", read, RecognitionCandidateExtras(currency = RecognitionCandidateCurrency.Cny)))
                    } ?: askModel(input, eventKey, stamp)
                    modelProposal(pkg, at, digest, eventKey, stamp, candidates)?.let { proposal ->
                        val pending = result
                        // The rules' result is passed in, so the model proposal is committed on
                        // top of that outcome.
                        result = services.ledger.withBook { TrustedNotificationIntake.commitModelProposal(it, settings, proposal, pending) }
                    }
                    // The learned-rule path never calls learnFrom, so a rule's own reading is
                    // never fed back as a training sample.
                    if (learned != null) {
                        result = result.copy(message = "已学规则识别，未请求模型：${result.message}")
                    } else {
                        // Only an answer is a label: a failed or undecided run teaches nothing.
                        candidates.firstOrNull()?.result?.takeIf { it.verdict == RecognitionVerdict.Financial || it.verdict == RecognitionVerdict.NonFinancial }
                            ?.let { learnFrom(learning, input, text, it) }
                    }
                }
            }
            // Reached only without an exception; markRecognized also requires that a draft was
            // created.
            health.markOutcome(result)
            if (result.draftId != null) health.markRecognized(result.source, at)
        } catch (error: Exception) {
            // Forget the fingerprint, so the same notification can be tried again.
            health.markFailure(TrustedNotificationIntake.source(pkg), at)
            // Deleting the row lets the same notification pass the duplicate check on a later
            // repost.
            seen.delete(digest)
        }
    }

    /** Asks the remote model for the notification's transaction. */
    private suspend fun askModel(input: RecognitionInput, eventKey: String, stamp: NotificationEventStamp): List<RecognitionCandidate> {
        // The key includes the revision, so a new revision of the same event is submitted as its
        // own task. Every field except Category and Account is requested.
        val outcome = services.recognition.submit(
            RecognitionTaskKey(eventKey, stamp.revision, "notification-model"),
            request = RecognitionOrchestrationTask(stamp.instanceId, input, RecognitionRequestedField.entries.toSet() - RecognitionRequestedField.Category - RecognitionRequestedField.Account, emptyList()),
            policy = RecognitionOrchestrationPolicy.onlyRemote(authorized = { true }),
        )
        // Any outcome other than Executed yields an empty list, which modelProposal turns into
        // null.
        return (outcome as? RecognitionQueueOutcome.Executed<RecognitionOrchestrationResult>)?.value?.candidates.orEmpty()
    }

    /**
     * 规则学习 and 负样本记忆: a complete model result proposes a rule (once per definition) and is a
     * shadow sample for this source's candidate rules; a non-payment verdict is remembered.
     */
    private fun learnFrom(learning: RecognitionLearningSettings, input: RecognitionInput, text: String, modelResult: RecognitionResult) = synchronized(learningLock) {
        // Notifications are handled in parallel: one read-modify-write of the learning state at a time.
        val now = System.currentTimeMillis()
        // Reloaded under the lock rather than reusing the state read in handle, so a parallel
        // update is not overwritten.
        var state = learning.load(now)
        if (state.learningEnabled) {
            // A proposal whose definition equals an existing rule's definition is dropped, so the
            // same definition is never added twice.
            val proposed = LearningManagement.proposeRule(UUID.randomUUID().toString(), input, text, modelResult, now)
                ?.takeIf { rule -> state.rules.none { it.definition == rule.definition } }
            // reviewShadow itself leaves rules that are not Candidate or Shadow as they are.
            state = state.copy(rules = (state.rules + listOfNotNull(proposed)).map { rule ->
                val sameSource = rule.definition.source == input.source && rule.definition.sourceId in setOf(null, input.sourceId)
                // Only rules for this source apply, where a rule with a null sourceId covers every
                // package. A complete financial answer is a sample the rule should match; anything
                // else is one it should not.
                if (!sameSource) rule else LearningManagement.reviewShadow(rule, input, text, modelResult, shouldMatch = modelResult.completeFinancial).rule
            })
        }
        // This runs even with learning off. A memory is added only when rememberExactNonFinancial
        // returns one.
        if (state.negativeMemoryEnabled) {
            LearningManagement.rememberExactNonFinancial(
                UUID.randomUUID().toString(), learning.secret(), input, ExactMemoryModality.StructuredText, text.toByteArray(), modelResult, now,
            )?.let { state = state.copy(memories = state.memories + it) }
        }
        // One save holds both changes, while the lock is still held.
        learning.save(state, now)
    }

    /** The model's (or a learned rule's) transaction as a proposal; null when it found none. */
    private fun modelProposal(pkg: String, at: Long, digest: String, eventKey: String, stamp: NotificationEventStamp, candidates: List<RecognitionCandidate>): ModelProposal? {
        // Candidate order matters: the first financial candidate with an amount wins, and later
        // ones are ignored.
        val candidate = candidates.firstOrNull { it.result.verdict == RecognitionVerdict.Financial && it.result.fields.amount != null } ?: return null
        val fields = candidate.result.fields
        // A candidate with an unknown direction is not proposed. The filter above ensures the
        // amount is non-null for the !! below.
        if (fields.direction == TransactionDirection.Unknown) return null
        return ModelProposal(
            source = TrustedNotificationIntake.source(pkg), at = at, amount = fields.amount!!, direction = fields.direction.name.lowercase(),
            counterparty = fields.counterparty, digest = digest, currencyKind = candidate.extras.currency,
            transactionSucceeded = fields.transactionSucceeded, conflicts = candidate.result.conflicts, candidateId = candidate.id,
            eventKey = eventKey, eventRevision = stamp.revision, eventInstanceId = stamp.instanceId,
        )
    }

    companion object {
        /**
         * Asset name of the notification template JSON passed to classify.
         */
        const val TEMPLATES = "notification_templates.json"

        /** Revisions live for the process, like the notifications Android keeps posted. */
        private val revisions = NotificationEventRevisions()

        /**
         * Shared by every listener instance, so learning-state writes in the process are
         * serialized.
         */
        private val learningLock = Any()

        /** "<package>:<tag or channel>:<id>", the form ConfirmedRecordSource.scopeOf expects. */
        fun eventKeyOf(sbn: StatusBarNotification) = "${sbn.packageName}:${sbn.tag ?: sbn.notification.channelId}:${sbn.id}"
    }
}
