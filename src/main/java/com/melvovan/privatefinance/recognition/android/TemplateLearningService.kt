package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.ledger.LedgerBook
import com.melvovan.privatefinance.recognition.core.ActiveTemplateRule
import com.melvovan.privatefinance.recognition.core.ConfirmedRecord
import com.melvovan.privatefinance.recognition.core.TemplateCapability
import com.melvovan.privatefinance.recognition.core.TemplateEvidence
import com.melvovan.privatefinance.recognition.core.TemplateProposal
import com.melvovan.privatefinance.recognition.core.TemplateRuleProposer
import com.melvovan.privatefinance.recognition.core.TemplateRuleState
import com.melvovan.privatefinance.recognition.core.TemplateShadowReplay
import com.melvovan.privatefinance.recognition.core.templateProposalOf
import com.melvovan.privatefinance.security.SecureSettings
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The Android-side wiring for the on-device template system. It draws
 * proposal evidence from the app's own ledger — the [ConfirmedRecord]s —
 * persists each rule's lifecycle state, and hands out [ActiveTemplateRule]s
 * for the analyzer.
 *
 * Rule state is keyed by the proposal's candidate id.
 */
class TemplateLearningService(
    private val getValue: (String) -> String?,
    private val putValue: (String, String) -> Unit,
    private val confirmedSource: (LedgerBook) -> List<ConfirmedRecord> =
        ConfirmedRecordSource::from,
) {
    /** Convenience for callers that hold the app's [SecureSettings]. */
    constructor(settings: SecureSettings) : this(settings::get, settings::put)

    /**
     * Unknown keys in the stored JSON are skipped rather than failing the whole decode, and
     * default values are always written out.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Proposals for the user's confirmed evidence, each carrying its current
     * [TemplateRuleState].
     */
    fun proposals(book: LedgerBook): List<TemplateProposal> {
        // The confirmed records are read once, so the proposer and the evidence see the same
        // records.
        val confirmed = confirmedSource(book)
        return TemplateRuleProposer.propose(confirmed).map { draft ->
            templateProposalOf(
                draft = draft,
                confirmed = confirmed,
                evidence = evidenceOf(draft, confirmed),
                state = stateOf(draft.candidateId),
            )
        }
    }

    /** Current states of every rule the module has persisted. */
    fun states(): List<TemplateRuleState> = readStates().values.map { it.toState() }

    /**
     * An id with nothing stored yields a default state for that id.
     */
    fun stateOf(ruleId: String): TemplateRuleState =
        readStates()[ruleId]?.toState() ?: TemplateRuleState(ruleId)

    /**
     * Participating rules, reconstructed from the persisted approved drafts.
     */
    fun activeRules(): List<ActiveTemplateRule> =
        readStates().values.mapNotNull { stored ->
            val state = stored.toState()
            if (!state.participatesInRules) return@mapNotNull null
            // A participating rule with no stored draft cannot be rebuilt and is skipped.
            val approved = stored.draft?.toDraft() ?: return@mapNotNull null
            // A rule with nothing to map is not a live rule.
            if (approved.category.isNullOrBlank()) return@mapNotNull null
            ActiveTemplateRule(
                ruleId = stored.ruleId,
                version = stored.version,
                draft = approved,
                capability = TemplateCapability.CategoryMapping,
                mayAutoPost = state.mayAutoPost,
            )
        }

    /**
     * As [activeRules], but first pauses any rule whose evidence has broken —
     * its recorded samples no longer fit or it no longer passes its shadow
     * replay.
     */
    fun activeRules(book: LedgerBook): List<ActiveTemplateRule> {
        // Pausing is persisted first. The returned ids are then filtered out explicitly, so a
        // paused rule is dropped from this result.
        val paused = pauseRulesWithBrokenEvidence(confirmedSource(book))
        return activeRules().filter { it.ruleId !in paused }
    }

    /**
     * Marks every participating rule whose evidence is no longer intact as
     * needing review. Returns the paused rule ids.
     */
    private fun pauseRulesWithBrokenEvidence(confirmed: List<ConfirmedRecord>): Set<String> {
        // Candidates are chosen from one snapshot of the stored states. Each pause then re-reads
        // and rewrites the full list.
        val paused = readStates().values
            .filter { it.toState().participatesInRules && !evidenceIntact(it, confirmed) }
            .map { it.ruleId }
        paused.forEach { ruleId ->
            decideInternal(ruleId) { it.markNeedsReview() }
        }
        return paused.toSet()
    }

    /**
     * True iff [stored]'s approval still fits the evidence.
     *
     * 1. Provenance: every recorded sample must still be confirmed with the
     *    approved category and still match the draft.
     * 2. Current evidence: the draft must still meet the evidence bar and pass
     *    its shadow replay against [confirmed].
     */
    private fun evidenceIntact(
        stored: RuleStateDto,
        confirmed: List<ConfirmedRecord>,
    ): Boolean {
        // A rule with no recorded samples never counts as intact, so a participating rule in that
        // state is always paused.
        if (stored.sampleKeys.isEmpty()) return false
        val approved = stored.draft ?: return false
        val category = approved.category ?: return false
        val draft = approved.toDraft()
        // Each recorded key needs a confirmed record that still carries the approved category and
        // still matches. Deleting or recategorising any one sample breaks the rule.
        val samplesHold = stored.sampleKeys.all { key ->
            confirmed.any { it.recordKey == key && it.confirmedCategory == category &&
                draft.matches(it) }
        }
        if (!samplesHold) return false

        // Provenance alone is not enough: the draft must also pass both the evidence bar and the
        // shadow replay against the current records.
        val evidence = evidenceOf(draft, confirmed)
        val replay = TemplateShadowReplay.replay(draft, confirmed)
        return evidence.meetsEvidenceBar() && replay.isReadyForApproval
    }

    // --- Lifecycle actions --------------------------------------------------

    private fun decideInternal(
        ruleId: String,
        transform: (TemplateRuleState) -> TemplateRuleState,
    ): TemplateRuleState {
        val existing = readStates()[ruleId]
        val current = existing?.toState() ?: TemplateRuleState(ruleId)
        val next = transform(current)
        // Only the flags change here. The version, draft and sample keys are carried over as
        // stored.
        writeState(next, version = existing?.version ?: 0, draft = existing?.draft,
            sampleKeys = existing?.sampleKeys ?: emptyList())
        return next
    }

    /**
     * Routes rule feedback back into template governance: every participating
     * rule named in the book's rule feedback is marked as needing review, and
     * every participating rule whose evidence broke is paused as well.
     * Returns the affected rule ids.
     */
    fun applyRuleFeedback(book: LedgerBook): List<String> {
        // Each rule id is handled once, and rules that do not participate are left untouched.
        val fromProvenance = book.ruleFeedback()
            .map { it.rule.ruleId }
            .distinct()
            .filter { stateOf(it).participatesInRules }
            .onEach { decide(book, it, TemplateAction.NeedsReview) }
        val fromEvidence = pauseRulesWithBrokenEvidence(confirmedSource(book))
        // A rule can be both named in feedback and have broken evidence. It is reported once, in
        // first-seen order.
        return (fromProvenance + fromEvidence).distinct()
    }

    fun decide(book: LedgerBook, ruleId: String, action: TemplateAction): TemplateRuleState {
        val existing = readStates()[ruleId]
        val currentState = existing?.toState() ?: TemplateRuleState(ruleId)
        // Only a still-offerable proposal can be enabled or approved.
        val offerable = proposals(book).any { it.state.ruleId == ruleId && it.isOfferable }
        var draft: RuleDraftDto? = null
        var sampleKeys: List<String> = emptyList()
        val next = when (action) {
            TemplateAction.Enable -> {
                val proposal = proposals(book).firstOrNull {
                    it.state.ruleId == ruleId && it.isOfferable
                }
                // With no offerable proposal, enabling leaves the state, draft, version and
                // samples exactly as stored.
                if (proposal == null) {
                    currentState
                } else {
                    draft = draftToDto(proposal.draft)
                    // Remember exactly which samples these are: their
                    // continued confirmation is what keeps this rule alive.
                    sampleKeys = confirmedSource(book)
                        .filter { proposal.draft.matches(it) &&
                            it.confirmedCategory == proposal.draft.category }
                        .map { it.recordKey }
                        .distinct()
                    currentState.enable()
                }
            }
            TemplateAction.Disable -> currentState.disable()
            TemplateAction.ApproveAutoPost ->
                // Auto-post approval is only granted to a participating,
                // still-offerable rule.
                if (currentState.participatesInRules && offerable) currentState.approveAutoPost()
                else currentState
            TemplateAction.RevokeAutoPost -> currentState.revokeAutoPost()
            TemplateAction.NeedsReview -> currentState.markNeedsReview()
        }
        // Enabling with a fresh draft starts a new version.
        val newVersion =
            if (draft != null) (existing?.version ?: 0) + 1 else (existing?.version ?: 0)
        val storedDraft = draft ?: existing?.draft
        // Sample keys are replaced only along with a new draft. Otherwise the stored keys are
        // carried over unchanged.
        val storedSamples = if (draft != null) sampleKeys else (existing?.sampleKeys ?: emptyList())
        writeState(next, newVersion, storedDraft, storedSamples)
        return next
    }

    // --- Evidence -----------------------------------------------------------

    /**
     * Evidence for [draft] from the confirmed records: distinct matching
     * records confirmed with the draft's category, and distinct non-matching
     * records with a different confirmed category that the draft only
     * partially matches.
     */
    private fun evidenceOf(
        draft: com.melvovan.privatefinance.recognition.core.TemplateRuleDraft,
        confirmed: List<ConfirmedRecord>,
    ): TemplateEvidence {
        // Duplicates are dropped by record key before counting, so a record listed twice counts
        // once. For example, three matching keys, two confirmed with the draft's category, give 2.
        val positives = confirmed
            .filter { draft.matches(it) }
            .distinctBy { it.recordKey }
            .count { it.confirmedCategory == draft.category }
        // Records with no confirmed category never count as exclusions, nor do those sharing the
        // draft's category.
        val exclusions = confirmed
            .filterNot { draft.matches(it) }
            .distinctBy { it.recordKey }
            .count {
                it.confirmedCategory != null && it.confirmedCategory != draft.category &&
                    draft.partiallyMatches(it)
            }
        return TemplateEvidence(
            candidateId = draft.candidateId,
            independentPositives = positives,
            negatives = exclusions,
        )
    }

    // --- Persistence --------------------------------------------------------

    private fun readStates(): Map<String, RuleStateDto> {
        val raw = getValue(STATES_KEY) ?: return emptyMap()
        // Unreadable or malformed stored JSON reads as no rules at all, so every rule falls back
        // to its default state.
        return runCatching {
            json.decodeFromString(ListSerializer(RuleStateDto.serializer()), raw)
        }.getOrElse { emptyList() }.associateBy { it.ruleId }
    }

    private fun writeState(
        state: TemplateRuleState,
        version: Int,
        draft: RuleDraftDto?,
        sampleKeys: List<String> = emptyList(),
    ) {
        // Writing is a read-modify-write of the entire list, and other rules' entries are
        // rewritten as they were read.
        val next = readStates().toMutableMap()
        next[state.ruleId] = RuleStateDto(
            ruleId = state.ruleId,
            enabled = state.enabled,
            autoPostApproved = state.autoPostApproved,
            needsReview = state.needsReview,
            version = version,
            draft = draft,
            sampleKeys = sampleKeys,
        )
        putValue(STATES_KEY, json.encodeToString(ListSerializer(RuleStateDto.serializer()), next.values.toList()))
    }

    /**
     * The version, draft and sample keys are not part of the state.
     */
    private fun RuleStateDto.toState(): TemplateRuleState =
        TemplateRuleState(ruleId, enabled, autoPostApproved, needsReview)

    companion object {
        // All rule states live under this single key. Changing it leaves earlier stored states
        // unread.
        private const val STATES_KEY = "recognition_template_rules_v1"
    }
}
