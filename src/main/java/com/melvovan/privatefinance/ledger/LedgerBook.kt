/*
 * Keeps a personal ledger as an event log. Changes to accounts, drafts and posted entries are made
 * by building a LedgerEvent, appending it to a JsonlEventLog when one is set, and then applying it
 * to in-memory maps. Commands such as createDraft, confirmDraft, correctEntry or revokeEntry check
 * the current state and then call record, which hands the event to apply. Because replay and
 * rebuildFromLog also go through apply, state is derived the same way whether an event is new or
 * read back. Drafts move between pending, rejected and confirmed, and posted entries are retired
 * and restored through revokedByEventSeq rather than removed. Balances and net worth are summed on
 * demand from the postings of active entries.
 */
package com.melvovan.privatefinance.ledger

import java.math.BigDecimal
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * device is stamped on each event that record builds. clock and ids supply the timestamp and fresh
 * identifiers, and can be replaced to make them predictable. zone only affects how the event time
 * is formatted. With no log, events exist only in the events list.
 */
class LedgerBook(
    private val device: String,
    private val log: JsonlEventLog? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val ids: () -> String = { UUID.randomUUID().toString() },
    private val zone: ZoneId = ZoneId.of("Asia/Shanghai"),
) {
    // Keyed by account id. It is filled by account_upserted events, by the posting accounts of
    // applied entries through putIfAbsent, and directly by ensureAccount and confirmDraft.
    val accounts = LinkedHashMap<String, AccountSnapshot>()
    // Keyed by template code. rebuildFromLog re-registers the built-in templates here but does not
    // clear the map.
    val types = LinkedHashMap<String, TransactionTypeSpec>()
    // Keyed by draft id. Each draft event replaces the whole record, whose status is pending,
    // rejected or confirmed.
    val drafts = LinkedHashMap<String, DraftRecord>()
    // Keyed by entry id. Corrected and revoked entries stay here, with revokedByEventSeq set to
    // the seq of the event that retired them.
    val entries = LinkedHashMap<String, PostedEntry>()
    // Every applied event, kept sorted by seq. seq() and the checks in createDraft, confirmDraft
    // and restoreEntry search this list.
    val events = ArrayList<LedgerEvent>()
    // Ids of events already applied, so that apply does nothing when the same event arrives twice,
    // as in replay of an overlapping batch.
    private val applied = HashSet<String>()

    // Built-in transaction types must pass TemplateValidator before they are usable.
    init {
        BuiltinTransactionTypes.v1.forEach { types[it.code] = TemplateValidator.validate(it) }
    }

    // Returns the highest seq applied so far, or 0 for an empty book, so the first recorded event
    // gets seq 1. It scans all events on each call.
    fun seq(): Long = events.maxOfOrNull { it.seq } ?: 0

    // Finds the account to update by deterministic key first, then by id, then by name, and a
    // match keeps its own id. So an upsert for "Cash" with a new id but the same name rewrites the
    // existing Cash account instead of adding a second one.
    fun upsertAccount(account: AccountSnapshot): LedgerEvent {
        val existing = account.deterministicKey?.let { key -> accounts.values.firstOrNull { it.deterministicKey == key } }
            ?: accounts[account.id]
            ?: accounts.values.firstOrNull { it.name == account.name }
        // A null key or institution in the request keeps the stored value, while all other fields
        // are overwritten. A brand-new account without a key gets accountKey(name).
        val stored = existing?.copy(
            name = account.name,
            kind = account.kind,
            currency = account.currency,
            deterministicKey = account.deterministicKey ?: existing.deterministicKey,
            institution = account.institution ?: existing.institution,
            isArchived = account.isArchived,
            sortOrder = account.sortOrder,
        ) ?: account.copy(deterministicKey = account.deterministicKey ?: accountKey(account.name))
        // The event fingerprint is the key when there is one. confirmDraft searches for this
        // fingerprint to tell whether an account has ever been upserted.
        return record("account_upserted", stored.deterministicKey ?: stored.id, accountPayload(stored))
    }

    fun createDraft(input: DraftInput, source: String = "manual"): LedgerEvent {
        // A draft matches by id or by fingerprint, so re-importing the same source record finds
        // the earlier draft; a pending or confirmed one wins over a rejected one.
        val existing = drafts[input.id] ?: drafts.values.filter {
            it.input.fingerprint == input.fingerprint
        }.minByOrNull { it.status == "rejected" }
        // A confirmed draft, or any status other than pending or rejected, blocks re-creation with
        // LedgerError. A rejected draft, or no match at all, lets a fresh draft_created be
        // recorded.
        when (existing?.status) {
            "pending" -> return events.last {
                it.kind == "draft_created" && it.fingerprint == existing.input.fingerprint
            }
            "rejected" -> Unit
            null -> Unit
            else -> throw LedgerError("草稿已存在")
        }
        return record("draft_created", input.fingerprint, draftPayload(input, source))
    }

    fun rejectDraft(draftId: String): LedgerEvent {
        val draft = drafts[draftId] ?: throw LedgerError("草稿不存在")
        if (draft.status != "pending") throw LedgerError("只有待确认记录可以拒绝")
        return record("draft_rejected", draft.input.fingerprint, buildJsonObject {
            put("draft_id", draftId)
        })
    }

    // The confirmation default is read from the draft itself: an edited draft is confirmed as
    // UserCorrected and an untouched one as UserConfirmed. entryId is drawn from ids() unless the
    // caller passes one.
    fun confirmDraft(
        draftId: String,
        entryId: String = ids(),
        confirmation: ConfirmationSource = drafts[draftId]
            ?.let { if (it.edited) ConfirmationSource.UserCorrected else ConfirmationSource.UserConfirmed }
            ?: ConfirmationSource.UserConfirmed,
        ruleProvenance: RuleProvenance? = null,
    ): List<LedgerEvent> {
        val draft = drafts[draftId] ?: throw LedgerError("草稿不存在")
        if (draft.status != "pending") throw LedgerError("只有待确认记录可以入账")
        // Auto-posting is only accepted together with a rule provenance. entryPayload stores it as
        // rule_id and rule_version, and ruleFeedback later reports on it.
        if (confirmation == ConfirmationSource.AutoPosted && ruleProvenance == null) {
            throw LedgerError("自动入账必须记录规则来源")
        }
        // applyPosted refuses a second active entry with the same fingerprint; refusing it here
        // keeps that entry_posted out of the log, where it would fail every later rebuild.
        if (activeEntries().any { it.fingerprint == draft.input.fingerprint }) throw LedgerError("同一笔记录已入账")
        val spec = types[draft.input.transactionType] ?: throw LedgerError("未知交易类型: ${draft.input.transactionType}")
        val created = mutableListOf<AccountSnapshot>()
        // Every account the expansion resolves through the callback is collected, whether it was
        // found or newly made. ensureAccount has already put new ones into accounts, but they have
        // no event yet.
        val expanded = PostingEngine.expand(draft.input, spec, accounts, { name, kind, currency ->
            ensureAccount(name, kind, currency).also(created::add)
        }, entryId)
        val emitted = mutableListOf<LedgerEvent>()
        // An account that has never had an account_upserted event gets one now, so the log holds
        // it before the entry that posts to it. An account that already has an event is only
        // written back into the map.
        created.distinctBy { it.id }.forEach { account ->
            val existed = events.any {
                it.kind == "account_upserted" &&
                    it.fingerprint == (account.deterministicKey ?: account.id)
            }
            if (!existed) {
                emitted += upsertAccount(account)
            } else {
                accounts[account.id] = account
            }
        }
        // The returned list holds any account events first and entry_posted last. Applying
        // entry_posted marks the draft named in its draft_id as confirmed.
        emitted += record("entry_posted", expanded.fingerprint, entryPayload(expanded, confirmation, ruleProvenance))
        return emitted
    }

    // Only an active entry can be revoked. The payload names it under both entry_id, which
    // applyRevoked and ruleFeedback read, and amends_entry_id.
    fun revokeEntry(entryId: String): LedgerEvent {
        val entry = entries[entryId] ?: throw LedgerError("分录不存在")
        if (entry.revokedByEventSeq != null) throw LedgerError("分录已经撤销")
        return record("entry_revoked", entry.fingerprint, buildJsonObject {
            put("entry_id", entryId)
            put("amends_entry_id", entry.id)
        })
    }

    // Only a rejected draft can be restored, and applying the event sets it back to pending.
    // require throws IllegalArgumentException here rather than LedgerError.
    fun restoreDraft(id: String): LedgerEvent {
        require(drafts[id]?.status == "rejected") { "只能恢复已忽略的记录" }
        return record("draft_restored", drafts.getValue(id).input.fingerprint, buildJsonObject {
            put("draft_id", id)
        })
    }

    // Replaces a pending draft's content and marks it edited. Its id, fingerprint and external id
    // are kept, so fingerprint matching in createDraft still finds the same draft.
    fun updateDraft(id: String, input: DraftInput): LedgerEvent {
        val old = drafts[id] ?: throw LedgerError("待核对记录不存在")
        require(old.status == "pending") { "记录已处理，请刷新" }
        val revised = input.copy(id = id, fingerprint = old.input.fingerprint, externalId = old.input.externalId)
        // preview is called only for its checks and its result is discarded. An unknown
        // transaction type throws before anything is recorded, and any accounts it creates go into
        // a throwaway copy.
        preview(revised)
        return record("draft_updated", revised.fingerprint, draftPayload(revised, old.source, edited = true))
    }

    // Unlike updateDraft, the external id here comes from the new input and the edited flag is
    // carried over. A draft refreshed from its source therefore stays marked edited if a user had
    // already changed it.
    fun refreshDraftFromSource(id: String, input: DraftInput): LedgerEvent {
        val old = drafts[id] ?: throw LedgerError("待核对记录不存在")
        require(old.status == "pending") { "记录已处理，请刷新" }
        val revised = input.copy(id = id, fingerprint = old.input.fingerprint)
        preview(revised)
        return record("draft_updated", revised.fingerprint, draftPayload(revised, old.source, edited = old.edited))
    }

    // An entry can be restored only when entry_revoked retired it; one retired by entry_corrected
    // already has a replacement and is refused. first throws if the retiring seq is missing from
    // events.
    fun restoreEntry(id: String): LedgerEvent {
        val old = entries[id] ?: throw LedgerError("记录不存在")
        require(old.revokedByEventSeq != null && events.first { it.seq == old.revokedByEventSeq }.kind == "entry_revoked") {
            "这条历史记录不能恢复"
        }
        // Restoring is refused while another active entry carries the same fingerprint. This keeps
        // at most one active entry per fingerprint, the same rule applyPosted enforces.
        require(activeEntries().none { it.fingerprint == old.fingerprint }) { "记录已有新版本" }
        return record("entry_restored", old.fingerprint, buildJsonObject { put("entry_id", id) })
    }

    // Records entry_corrected and returns the replacement entry as applied. The old entry is
    // retired inside apply, not here.
    fun correctEntry(id: String, input: DraftInput): PostedEntry {
        val old = entries[id] ?: throw LedgerError("记录不存在")
        require(old.revokedByEventSeq == null) { "这条记录已被修改或撤销，请刷新" }
        // The replacement takes a new id but keeps the fingerprint, external id, draft link and
        // rule provenance of the entry it amends. It expands against real accounts, not preview's.
        val changed = input.copy(fingerprint = old.fingerprint, externalId = old.externalId, amendsEntryId = id)
        val spec = types[changed.transactionType] ?: throw LedgerError("未知交易类型: ${changed.transactionType}")
        val revised = PostingEngine.expand(changed, spec, accounts, ::ensureAccount, ids()).copy(draftId = old.draftId)
        // Every correction is stored as UserCorrected, whatever confirmed the old entry.
        record("entry_corrected", old.fingerprint, entryPayload(revised, ConfirmationSource.UserCorrected, old.ruleProvenance))
        return entries.getValue(revised.id)
    }

    // Rebuilds an editable DraftInput from a posted entry's asset and liability legs: the first
    // negative leg is the source and the first positive one the destination. For a transfer of
    // Cash -100 to Card +100, amount is 100, source is Cash and destination is Card. For an income
    // with only Bank +200, the leg is Bank, so both the source and destination ids are Bank.
    fun inputForEntry(id: String): DraftInput {
        val entry = entries.getValue(id)
        val funding = entry.postings.filter { it.account.kind in setOf("asset", "liability") }
        val source = funding.firstOrNull { it.amount.signum() < 0 }
        val destination = funding.firstOrNull { it.amount.signum() > 0 }
        // An entry with no nonzero asset or liability posting cannot be edited, and error throws
        // IllegalStateException.
        val leg = (source ?: destination) ?: error("无法编辑此记录")
        val amount = leg.amount.abs()
        // Currency and rate come from that same leg and the entry, so a foreign entry is edited in
        // its own currency with its reporting amount; a CNY one reports its amount as before.
        return DraftInput(
            id = ids(),
            fingerprint = entry.fingerprint,
            occurredAt = entry.occurredAt,
            transactionType = entry.transactionType,
            amount = amount,
            currency = leg.currency,
            reportingAmount = leg.reportingAmount.abs().takeIf { leg.currency != "CNY" },
            fxRate = entry.fxRate,
            fxProvider = entry.fxProvider,
            fxRatedAt = entry.fxRatedAt,
            sourceAccountId = leg.account.id,
            destinationAccountId = destination?.account?.id,
            category = entry.category,
            counterparty = entry.counterparty,
            description = entry.description,
            externalId = entry.externalId,
        )
    }

    // Applies one event to the in-memory state and returns false if its id was applied before. An
    // unknown kind throws before anything changes. A failing handler also throws, and the event is
    // then neither marked applied nor added to events.
    fun apply(event: LedgerEvent): Boolean {
        if (event.id in applied) return false
        if (event.kind !in setOf(
            "account_upserted",
            "type_upserted",
            "draft_created",
            "draft_rejected",
            "entry_posted",
            "entry_revoked",
            "draft_restored",
            "draft_updated",
            "entry_corrected",
            "entry_restored",
        )) throw LedgerError("未知事件类型: ${event.kind}")
        when (event.kind) {
            "account_upserted" -> applyAccount(event.payload)
            "draft_created" -> applyDraft(event.payload)
            "draft_updated" -> applyDraft(event.payload)
            "entry_posted" -> applyPosted(event)
            "entry_corrected" -> {
                // The replacement shares the original's fingerprint, so the original must be
                // retired first. Otherwise applyPosted would see an active entry with the same
                // fingerprint and throw.
                val original = event.payload.getValue("amends_entry_id").jsonPrimitive.content
                val old = entries[original] ?: throw LedgerError("原记录不存在")
                require(old.revokedByEventSeq == null) { "原记录已失效" }
                entries[original] = old.copy(revokedByEventSeq = event.seq)
                // If posting the replacement fails, the original is put back unchanged, so a
                // rejected correction leaves it active.
                try {
                    applyPosted(event)
                } catch (error: Exception) {
                    entries[original] = old
                    throw error
                }
            }
            "entry_restored" -> {
                val entryId = event.payload.getValue("entry_id").jsonPrimitive.content
                // Restoring clears the revoke marker. Whether an entry may be restored is checked
                // by restoreEntry, not here.
                entries[entryId] = entries.getValue(entryId).copy(revokedByEventSeq = null)
            }
            "entry_revoked" -> applyRevoked(event)
            "draft_restored" -> event.payload.getValue("draft_id").jsonPrimitive.content
                .let { id -> drafts[id] = drafts.getValue(id).copy(status = "pending") }
            "draft_rejected" -> {
                val id = event.payload.getValue("draft_id").jsonPrimitive.content
                val draft = drafts[id] ?: throw LedgerError("草稿不存在")
                drafts[id] = draft.copy(status = "rejected")
            }
        }
        // An event arriving from elsewhere is added once, and the list is re-sorted so that seq()
        // and searches by seq still hold after out-of-order arrivals.
        applied += event.id
        if (events.none { it.id == event.id }) events += event
        events.sortBy { it.seq }
        return true
    }

    // Sorting by seq matters because a draft must exist before it is rejected, and an entry before
    // it is revoked or corrected. Events already applied are skipped.
    fun replay(incoming: List<LedgerEvent>) {
        incoming.sortedBy { it.seq }.forEach { apply(it) }
    }

    // Resets all derived state and re-applies every event from the log, or from the in-memory
    // events when there is no log.
    fun rebuildFromLog() {
        // The snapshot is taken before events is cleared, because without a log it is the only
        // copy of the history.
        val snapshot = log?.readAll() ?: events.toList()
        accounts.clear()
        drafts.clear()
        entries.clear()
        events.clear()
        applied.clear()
        BuiltinTransactionTypes.v1.forEach { types[it.code] = TemplateValidator.validate(it) }
        replay(snapshot)
    }

    // Sums the native amounts of active postings on this account, so revoked and corrected entries
    // drop out. With no postings the result is zero.
    fun nativeBalance(accountId: String): BigDecimal = activePostings()
        .filter { it.account.id == accountId }
        .fold(BigDecimal.ZERO) { sum, item -> sum + item.amount }

    fun reportingBalance(accountId: String): BigDecimal = activePostings()
        .filter { it.account.id == accountId }
        .fold(BigDecimal.ZERO) { sum, item -> sum + item.reportingAmount }

    // Adds the reporting amounts of active postings on asset, liability and investment accounts.
    // The kind is taken from the account snapshot stored in each posting, and other kinds are left
    // out.
    fun netWorthReporting(): BigDecimal = activePostings()
        .filter { it.account.kind in setOf("asset", "liability", "investment") }
        .fold(BigDecimal.ZERO) { sum, item -> sum + item.reportingAmount }

    fun pendingDrafts(): List<DraftRecord> = drafts.values.filter { it.status == "pending" }

    // Expands an input without changing the book. Accounts it would create go into a copy of the
    // map with ids prefixed preview:, and the entry id is the literal preview.
    fun preview(input: DraftInput): ExpandedEntry {
        val spec = types[input.transactionType] ?: throw LedgerError("未知交易类型: ${input.transactionType}")
        val working = accounts.toMutableMap()
        return PostingEngine.expand(input, spec, working, { name, kind, currency ->
            val key = accountKey(name)
            working.values.firstOrNull { it.deterministicKey == key }
                ?: working.values.firstOrNull { it.name == name }
                ?: AccountSnapshot("preview:$key", name, kind, currency, key).also { working[it.id] = it }
        }, "preview")
    }

    fun activeEntries(): List<PostedEntry> = entries.values.filter { it.revokedByEventSeq == null }

    // For each entry_revoked or entry_corrected event, reports the rule provenance of the entry it
    // retired. Events whose id is missing, or whose entry has no provenance, are skipped, and
    // distinct drops repeated results.
    fun ruleFeedback(): List<RuleFeedback> = events.mapNotNull { event ->
        val entryId = when (event.kind) {
            "entry_revoked" -> event.payload["entry_id"]?.jsonPrimitive?.contentOrNull
            "entry_corrected" -> event.payload["amends_entry_id"]?.jsonPrimitive?.contentOrNull
            else -> null
        } ?: return@mapNotNull null
        val provenance = entries[entryId]?.ruleProvenance ?: return@mapNotNull null
        RuleFeedback(
            rule = provenance,
            entryId = entryId,
            kind = if (event.kind == "entry_revoked") RuleFeedback.Kind.Revoked else RuleFeedback.Kind.Corrected,
        )
    }.distinct()

    private fun activePostings(): List<ExpandedPosting> =
        activeEntries().flatMap { it.postings }

    // Finds an account by the key derived from its name, then by exact name, or else creates one
    // with a fresh id. A new account goes straight into accounts with no event; confirmDraft
    // records it afterwards through upsertAccount.
    private fun ensureAccount(name: String, kind: String, currency: String): AccountSnapshot {
        val key = accountKey(name)
        return accounts.values.firstOrNull { it.deterministicKey == key }
            ?: accounts.values.firstOrNull { it.name == name }
            ?: AccountSnapshot(ids(), name, kind, currency, key).also { accounts[it.id] = it }
    }

    // Builds the next event with seq one past the current maximum, a fresh id and a formatted
    // timestamp. It persists the event when a log is set, applies it to this book and returns it.
    private fun record(kind: String, fingerprint: String, payload: JsonObject): LedgerEvent {
        val now = clock()
        val event = LedgerEvent(
            seq = seq() + 1,
            id = ids(),
            device = device,
            at = JsonlEventLog.formatAt(now, zone),
            kind = kind,
            fingerprint = fingerprint,
            payload = payload,
        )
        if (log != null) {
            // Amendments are tried on a throwaway replica first so an invalid event is never persisted.
            if (kind in setOf("entry_corrected", "entry_restored", "draft_updated", "draft_restored")) {
                // The replica has no log and is rebuilt from the current events, so applying to it
                // only shows whether the event throws; this book is untouched.
                val replica = LedgerBook(device)
                replica.replay(events)
                replica.apply(event)
            }
            // The event is appended to the log first and then applied to this book.
            log.append(event)
        }
        apply(event)
        return event
    }

    private fun applyAccount(payload: JsonObject) {
        // Reads back what accountPayload writes. is_archived counts as true only for the text
        // true, and sort_order falls back to 100 when it is absent or not an integer.
        val account = AccountSnapshot(
            id = payload.getValue("id").jsonPrimitive.content,
            name = payload.getValue("name").jsonPrimitive.content,
            kind = payload.getValue("kind").jsonPrimitive.content,
            currency = payload.getValue("currency").jsonPrimitive.content,
            deterministicKey = payload["deterministic_key"]?.jsonPrimitive?.contentOrNull,
            institution = payload["institution"]?.jsonPrimitive?.contentOrNull,
            isArchived = payload["is_archived"]?.jsonPrimitive?.content == "true",
            sortOrder = payload["sort_order"]?.jsonPrimitive?.content?.toIntOrNull() ?: 100,
        )
        // Replaces by id, so a later upsert of the same account overwrites the earlier one.
        accounts[account.id] = account
    }

    // Serves both draft_created and draft_updated, so the draft is rebuilt from the payload and
    // reset to pending either way. occurred_at falls back to 0 when it is not a number.
    private fun applyDraft(payload: JsonObject) {
        val input = DraftInput(
            id = payload.getValue("id").jsonPrimitive.content,
            fingerprint = payload.getValue("fingerprint").jsonPrimitive.content,
            occurredAt = payload.getValue("occurred_at").jsonPrimitive.longOrNull ?: 0,
            transactionType = payload.getValue("transaction_type").jsonPrimitive.content,
            amount = BigDecimal(payload.getValue("amount").jsonPrimitive.content),
            currency = payload.getValue("currency").jsonPrimitive.content,
            reportingAmount = payload["reporting_amount"]?.jsonPrimitive?.contentOrNull?.let(::BigDecimal),
            fxRate = payload["fx_rate"]?.jsonPrimitive?.contentOrNull,
            fxProvider = payload["fx_provider"]?.jsonPrimitive?.contentOrNull,
            fxRatedAt = payload["fx_rated_at"]?.jsonPrimitive?.longOrNull,
            fee = payload["fee"]?.jsonPrimitive?.contentOrNull?.let(::BigDecimal),
            sourceAccountId = payload["source_account_id"]?.jsonPrimitive?.contentOrNull,
            destinationAccountId = payload["destination_account_id"]?.jsonPrimitive?.contentOrNull,
            category = payload["category"]?.jsonPrimitive?.contentOrNull,
            counterparty = payload["counterparty"]?.jsonPrimitive?.contentOrNull,
            description = payload["description"]?.jsonPrimitive?.contentOrNull,
            externalId = payload["external_id"]?.jsonPrimitive?.contentOrNull,
            amendsEntryId = payload["amends_entry_id"]?.jsonPrimitive?.contentOrNull,
            sourceEventKey = payload["source_event_key"]?.jsonPrimitive?.contentOrNull,
            sourceEventRevision = payload["source_event_revision"]?.jsonPrimitive?.longOrNull,
            sourceEventInstanceId = payload["source_event_instance_id"]?.jsonPrimitive?.contentOrNull,
            sourceEventCandidateId = payload["source_event_candidate_id"]?.jsonPrimitive?.contentOrNull,
        )
        // A payload without source or edited is read as manual and not edited.
        val source = payload["source"]?.jsonPrimitive?.contentOrNull ?: "manual"
        val edited = payload["edited"]?.jsonPrimitive?.contentOrNull == "true"
        drafts[input.id] = DraftRecord(
            input,
            status = "pending",
            source = source,
            edited = edited,
        )
    }

    // Turns an entry_posted or entry_corrected payload into a PostedEntry. An entry id already
    // present is ignored, so a duplicate event posts nothing.
    private fun applyPosted(event: LedgerEvent) {
        val payload = event.payload
        val entryId = payload.getValue("entry_id").jsonPrimitive.content
        if (entries[entryId] != null) return
        val fingerprint = payload.getValue("fingerprint").jsonPrimitive.content
        if (entries.values.any { it.fingerprint == fingerprint && it.revokedByEventSeq == null }) {
            throw LedgerError("同一 fingerprint 的 entry_posted 不产生第二套腿")
        }
        val postings = payload.getValue("postings").jsonArray.map { value ->
            val row = value.jsonObject
            val account = AccountSnapshot(
                id = row.getValue("account_id").jsonPrimitive.content,
                name = row.getValue("account_name").jsonPrimitive.content,
                kind = row.getValue("account_kind").jsonPrimitive.content,
                currency = row.getValue("account_currency").jsonPrimitive.content,
                deterministicKey = row["account_key"]?.jsonPrimitive?.contentOrNull,
            )
            // Each posting carries its account's id, name, kind, currency and key, so replay
            // restores accounts that never had an account_upserted event. An account already in
            // the map is left as it is.
            accounts.putIfAbsent(account.id, account)
            ExpandedPosting(
                account = account,
                amount = BigDecimal(row.getValue("amount").jsonPrimitive.content),
                currency = row.getValue("currency").jsonPrimitive.content,
                reportingAmount = BigDecimal(row.getValue("reporting_amount").jsonPrimitive.content),
                memo = row["memo"]?.jsonPrimitive?.contentOrNull,
            )
        }
        val total = postings.fold(BigDecimal.ZERO) { sum, item -> sum + item.reportingAmount }
        // The legs must balance in reporting currency within FOUR_PLACES. An unbalanced entry
        // throws before its draft is confirmed or the entry is stored.
        if (total.abs() > FOUR_PLACES) throw LedgerError("分录不平衡: ${total.toPlainString()}")
        // Posting confirms its source draft when that draft is known; a missing draft is not an
        // error.
        payload["draft_id"]?.jsonPrimitive?.contentOrNull?.let { draftId ->
            drafts[draftId]?.let { draft ->
                drafts[draftId] = draft.copy(status = "confirmed")
            }
        }
        entries[entryId] = PostedEntry(
            id = entryId,
            occurredAt = payload.getValue("occurred_at").jsonPrimitive.longOrNull ?: 0,
            transactionType = payload.getValue("transaction_type").jsonPrimitive.content,
            description = payload["description"]?.jsonPrimitive?.contentOrNull ?: "",
            counterparty = payload["counterparty"]?.jsonPrimitive?.contentOrNull,
            category = payload["category"]?.jsonPrimitive?.contentOrNull,
            draftId = payload["draft_id"]?.jsonPrimitive?.contentOrNull,
            externalId = payload["external_id"]?.jsonPrimitive?.contentOrNull,
            fingerprint = fingerprint,
            fxRate = payload["fx_rate"]?.jsonPrimitive?.contentOrNull,
            fxProvider = payload["fx_provider"]?.jsonPrimitive?.contentOrNull,
            fxRatedAt = payload["fx_rated_at"]?.jsonPrimitive?.longOrNull,
            eventSeq = event.seq,
            amendsEntryId = payload["amends_entry_id"]?.jsonPrimitive?.contentOrNull,
            confirmation = ConfirmationSource.fromPersisted(
                payload["confirmation"]?.jsonPrimitive?.contentOrNull,
            ),
            ruleProvenance = payload["rule_id"]?.jsonPrimitive?.contentOrNull
                ?.let { ruleId ->
                    val version = payload["rule_version"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                        ?: return@let null
                    // A rule id without a parseable version, or values that RuleProvenance
                    // refuses, leave the provenance null instead of failing the event.
                    runCatching { RuleProvenance(ruleId, version) }.getOrNull()
                },
            postings = postings,
        )
    }

    // Marks the entry as retired by this event's seq. It does not check for an earlier revoke,
    // which revokeEntry does before recording.
    private fun applyRevoked(event: LedgerEvent) {
        val entryId = event.payload.getValue("entry_id").jsonPrimitive.content
        val entry = entries[entryId] ?: throw LedgerError("分录不存在")
        entries[entryId] = entry.copy(revokedByEventSeq = event.seq)
    }

    // Field names match applyAccount. Optional fields are left out when null, so the reader's
    // fallbacks apply.
    private fun accountPayload(account: AccountSnapshot): JsonObject = buildJsonObject {
        put("id", account.id)
        put("name", account.name)
        put("kind", account.kind)
        put("currency", account.currency)
        account.deterministicKey?.let { put("deterministic_key", it) }
        account.institution?.let { put("institution", it) }
        put("is_archived", account.isArchived)
        put("sort_order", account.sortOrder)
    }

    // Field names match applyDraft. Amount, reporting amount and fee are passed through
    // toFourPlaces and written as plain strings, and null optionals are omitted.
    private fun draftPayload(input: DraftInput, source: String, edited: Boolean = false): JsonObject = buildJsonObject {
        put("id", input.id)
        put("fingerprint", input.fingerprint)
        put("occurred_at", input.occurredAt)
        put("transaction_type", input.transactionType)
        put("amount", input.amount.toFourPlaces().toPlainString())
        put("currency", input.currency)
        input.reportingAmount?.let { put("reporting_amount", it.toFourPlaces().toPlainString()) }
        input.fxRate?.let { put("fx_rate", it) }
        input.fxProvider?.let { put("fx_provider", it) }
        input.fxRatedAt?.let { put("fx_rated_at", it) }
        input.fee?.let { put("fee", it.toFourPlaces().toPlainString()) }
        input.sourceAccountId?.let { put("source_account_id", it) }
        input.destinationAccountId?.let { put("destination_account_id", it) }
        input.category?.let { put("category", it) }
        input.counterparty?.let { put("counterparty", it) }
        input.description?.let { put("description", it) }
        input.externalId?.let { put("external_id", it) }
        input.amendsEntryId?.let { put("amends_entry_id", it) }
        input.sourceEventKey?.let { put("source_event_key", it) }
        input.sourceEventRevision?.let { put("source_event_revision", it) }
        input.sourceEventInstanceId?.let { put("source_event_instance_id", it) }
        input.sourceEventCandidateId?.let { put("source_event_candidate_id", it) }
        put("source", source)
        put("edited", edited)
    }

    // Field names match applyPosted. confirmation is stored by enum name and read back with
    // ConfirmationSource.fromPersisted.
    private fun entryPayload(
        entry: ExpandedEntry,
        confirmation: ConfirmationSource = ConfirmationSource.UserConfirmed,
        ruleProvenance: RuleProvenance? = null,
    ): JsonObject = buildJsonObject {
        put("entry_id", entry.id)
        entry.draftId?.let { put("draft_id", it) }
        put("transaction_type", entry.transactionType)
        put("occurred_at", entry.occurredAt)
        put("description", entry.description)
        entry.counterparty?.let { put("counterparty", it) }
        entry.category?.let { put("category", it) }
        entry.externalId?.let { put("external_id", it) }
        put("fingerprint", entry.fingerprint)
        entry.fxRate?.let { put("fx_rate", it) }
        entry.fxProvider?.let { put("fx_provider", it) }
        entry.fxRatedAt?.let { put("fx_rated_at", it) }
        entry.amendsEntryId?.let { put("amends_entry_id", it) }
        put("confirmation", confirmation.name)
        // rule_id and rule_version are written together, because applyPosted needs both to restore
        // a provenance.
        ruleProvenance?.let {
            put("rule_id", it.ruleId)
            put("rule_version", it.version)
        }
        put("postings", buildJsonArray {
            entry.postings.forEach { posting ->
                add(buildJsonObject {
                    put("account_id", posting.account.id)
                    put("account_name", posting.account.name)
                    put("account_kind", posting.account.kind)
                    put("account_currency", posting.account.currency)
                    posting.account.deterministicKey?.let { put("account_key", it) }
                    // Posting amounts are written as plain strings without rescaling, so
                    // BigDecimal reads them back at the same scale.
                    put("amount", posting.amount.toPlainString())
                    put("currency", posting.currency)
                    put("reporting_amount", posting.reportingAmount.toPlainString())
                    posting.memo?.let { put("memo", it) }
                })
            }
        })
    }
}
