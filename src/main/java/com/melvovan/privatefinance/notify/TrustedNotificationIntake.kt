/*
 * Turns posted notification text into ledger drafts in two phases. classify runs a fixed chain of
 * checks: source enabled, no failure or foreign-currency wording, exactly one transaction amount,
 * one clear direction, a parsed template that agrees on amount and direction, and not a duplicate.
 * It returns either a Settled result or a Ready decision. commit writes a Ready decision into the
 * LedgerBook: it refreshes an unedited pending draft of the same event, or ingests a new draft and
 * may categorise and auto-confirm it. commitModelProposal is the matching write path for model
 * proposals, keyed also by candidate id. duplicateKind is the dedup logic shared by every write
 * path, and process simply chains classify and commit.
 */
package com.melvovan.privatefinance.notify

import com.melvovan.privatefinance.ledger.ConfirmationSource
import com.melvovan.privatefinance.ledger.DraftInput
import com.melvovan.privatefinance.ledger.LedgerBook
import com.melvovan.privatefinance.ledger.LedgerIntake
import com.melvovan.privatefinance.ledger.RuleProvenance
import com.melvovan.privatefinance.ledger.defaultSourceAccountId
import com.melvovan.privatefinance.ledger.ensureDefaultAccounts
import com.melvovan.privatefinance.quick.NotificationParser
import com.melvovan.privatefinance.quick.QuickDraft
import com.melvovan.privatefinance.recognition.android.ConfirmedRecordSource
import com.melvovan.privatefinance.recognition.core.ActiveTemplateRule
import com.melvovan.privatefinance.recognition.core.ConfirmedRecord
import com.melvovan.privatefinance.recognition.core.RecognitionCandidate
import com.melvovan.privatefinance.recognition.core.RecognitionCandidateCurrency
import com.melvovan.privatefinance.recognition.core.RecognitionFields
import com.melvovan.privatefinance.recognition.core.RecognitionRequestedField
import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionStage
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import com.melvovan.privatefinance.recognition.core.TransactionDirection

import java.math.BigDecimal
import java.security.MessageDigest
import java.time.Instant
import kotlin.math.abs

object TrustedNotificationIntake {
    /**
     * Appears in every audit line written by commit and commitModelProposal, and in the
     * engineVersion of classifyTarget.
     */
    const val VERSION = "3.1.0"

    /**
     * Provenance passed to confirmDraft when an auto-posted draft matched no active rule.
     */
    val BUILTIN_TEMPLATE_PROVENANCE = RuleProvenance("builtin:notification-template", 1)

    /**
     * Any of these packages maps to the "短信" source, which classify handles without
     * NotificationParser.
     */
    private val smsPackages = setOf(
        "com.android.mms",
        "com.google.android.apps.messaging",
        "com.samsung.android.messaging",
    )

    /**
     * Group 1 of every amount pattern: digits with optional comma grouping and at most two
     * decimals. Commas are removed before parsing, so "1,234.50" becomes 1234.5 after
     * stripTrailingZeros.
     */
    private val amountToken = """([0-9,]+(?:\.[0-9]{1,2})?)"""

    /**
     * Order matters: transactionAmounts runs the first three labelled patterns together and falls
     * back to the last two (a bare currency sign, or a number followed by 元) only when those find
     * nothing. In the third pattern, up to eight non-digit characters may sit between the verb and
     * the amount, but none of them may start an excluded word, and 收款 followed by 方 is not a verb.
     */
    private val transactionAmountPatterns = listOf(
        Regex("""(?:实付(?:金额)?|支付金额|付款金额|消费金额|扣款金额|本次支付|本次付款)[：:\s]*(?:人民币|RMB)?[¥￥]?\s*$amountToken"""),
        Regex("""(?:收款金额|到账金额|入账金额|收入金额|本次收款)[：:\s]*(?:人民币|RMB)?[¥￥]?\s*$amountToken"""),
        Regex("""(?:支付(?:成功|了)?|付款(?:成功)?|支出|消费|扣款|收款(?!方)(?:成功)?|到账|入账|收入|收到转账)(?:(?!余额|原价|优惠|立减|折扣|手续费|积分|红包|剩余)[^0-9]){0,8}(?:人民币|RMB)?[¥￥]?\s*$amountToken"""),
        Regex("""[¥￥]\s*$amountToken"""),
        Regex("""$amountToken\s*元"""),
    )

    /**
     * Only the fallback pass uses this: a whole clause containing any of these words yields no
     * amount, so "余额 ¥500" cannot become a second candidate.
     */
    private val excludedAmountContext = Regex("""余额|原价|优惠|立减|折扣|手续费|积分|红包|剩余""")

    /**
     * classify requires exactly one of this pattern and incomingEvidence to match the title plus
     * content; the outgoing match alone decides "expense" versus any other parsed type.
     */
    private val outgoingEvidence = Regex("""支付成功|付款成功|已支付|已付款|(?:微信|支付宝)?支付(?:通知|提醒)|(?:向.+(?:支付|付款))|支出|消费|扣款""")

    private val incomingEvidence = Regex("""收款成功|已收款|到账|入账|收入|收到(?:转账|款项)""")

    /**
     * A match anywhere in the title or content settles the notification as hidden before amounts
     * are read. Because the list includes foreign-currency words, those notifications never reach
     * a draft through classify.
     */
    private val nonFinancialStatus = Regex("""失败|未成功|取消|撤销|退款|退回|待支付|验证码|美元|USD|港币|HKD|余额不足""")

    /**
     * The label returned here is what settings.accepts checks, what duplicateKind compares by
     * prefix, and what selects the SMS and payment-app branches; unknown packages become "其他".
     */
    fun source(pkg: String): String =

        when (pkg) {
            "com.tencent.mm" -> "微信"
            "com.eg.android.AlipayGphone", "com.eg.android.AlipayGphoneRC" -> "支付宝"
            in smsPackages -> "短信"
            else -> "其他"
        }

    // 先用前三个明确字段模式取金额；没有结果时再用宽泛模式，并跳过含余额、优惠等字样的子句
    private fun transactionAmounts(
        title: String,
        parts: List<String>,
    ): Set<BigDecimal> {

        // Runs every pattern over every clause and collects group 1. Values are normalised with
        // stripTrailingZeros, and zero, negative or unparsable ones are dropped, so "12.00" and
        // "12" count as one amount in the returned set.
        fun parse(clauses: List<String>, patterns: List<Regex>, excludeNonTransaction: Boolean) =
            clauses.flatMap { clause ->
                if (excludeNonTransaction && excludedAmountContext.containsMatchIn(clause)) {
                    return@flatMap emptyList<BigDecimal>()
                }

                patterns.flatMap { pattern ->
                    pattern.findAll(clause).mapNotNull { match ->
                        match.groupValues[1].replace(",", "").toBigDecimalOrNull()?.stripTrailingZeros()
                    }.toList()
                }
            }
                .filter { it.signum() > 0 }
                .toSet()

        // The title is treated like another part; blank and repeated texts are removed before
        // splitting.
        val structuredText = (listOf(title) + parts)
            .filter(String::isNotBlank)
            .distinct()
        // Splits on Chinese and ASCII clause punctuation and newlines. An ASCII comma with a digit
        // on either side is kept, so a grouped number such as "1,234" stays whole.
        val clauses = structuredText
            .flatMap { text ->
                text.split(Regex("，|。|；|;|\\n|(?<!\\d),(?!\\d)")).map(String::trim)
            }
            .filter(String::isNotEmpty)
        // Example: "支付成功 ¥30，余额 ¥500" splits into two clauses. The third pattern finds 30 in the
        // first clause, and no labelled pattern matches the second, so {30} is returned and the
        // fallback is never tried.
        val explicit = parse(clauses, transactionAmountPatterns.take(3), false)
        if (explicit.isNotEmpty()) return explicit

        // The fallback runs only when no labelled amount exists; here clauses with excluded words
        // are skipped entirely.
        return parse(clauses, transactionAmountPatterns.drop(3), true)
    }

    /**
     * Collapsing whitespace keeps reflowed copies of the same text on one digest, and prefixing
     * the package separates identical text from different apps. The result is 64 lowercase hex
     * characters of SHA-256 over the UTF-8 bytes.
     */
    fun digestOf(pkg: String, text: String): String {
        val normalized = text.replace(Regex("\\s+"), " ").trim()
        return MessageDigest.getInstance("SHA-256")
            .digest("$pkg|$normalized".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * SameEvent means hide as a duplicate, EventUpdate means refresh the existing pending draft,
     * PossiblySameEvent means write a new draft but flag it, and No means write normally.
     */
    private enum class DuplicateKind { No, SameEvent, PossiblySameEvent, EventUpdate }

    /**
     * Compares the incoming notification against every draft in the book in three tiers: event
     * identity, then the content digest, then an approximate match on source, time, amount, type
     * and counterparty. The first tier that decides returns.
     */
    private fun duplicateKind(
        book: LedgerBook,
        source: String,
        parsed: QuickDraft,
        digest: String,
        at: Long,
        eventKey: String?,
        eventRevision: Long?,
        eventInstanceId: String? = null,
        candidateId: String? = null,
    ): DuplicateKind {
        // Event tier: a record's identity is its instance id, falling back to its key, and must
        // equal the incoming one. Among those, only records whose candidate id (stored, or read
        // from the external id) equals candidateId are considered; null matches null.
        if (eventKey != null) {
            val eventIdentity = eventInstanceId ?: eventKey
            val records = book.drafts.values.filter { record ->
                (record.input.sourceEventInstanceId ?: record.input.sourceEventKey) == eventIdentity
            }
            val candidateRecords = records.filter { record ->
                (record.input.sourceEventCandidateId ?: candidateFromExternalId(record.input.externalId)) == candidateId
            }
            // The same revision counts as already recorded; a null revision equals a stored null
            // revision.
            if (candidateRecords.any { it.input.sourceEventRevision == eventRevision }) {
                return DuplicateKind.SameEvent
            }
            // Example: the book holds a pending draft for k1 at revision 1, and revision 2
            // arrives. That is EventUpdate. If the draft were no longer pending, it would be
            // SameEvent instead, so a reviewed draft is never reopened.
            val hasEarlierReviewPending = candidateRecords.any { it.status == "pending" }
            if (hasEarlierReviewPending) return DuplicateKind.EventUpdate
            if (candidateRecords.isNotEmpty()) return DuplicateKind.SameEvent
        }
        // Digest tier: only drafts written without an event key store "notification:<digest>" as
        // their external id, so only they are checked here.
        if (book.drafts.values.any { record ->
            record.input.sourceEventKey == null && record.input.externalId == "notification:$digest"
        }) return DuplicateKind.SameEvent
        // Approximate tier: same source prefix, occurredAt within 120 000 ms (two minutes),
        // numerically equal amount (compareTo ignores scale, so 12.0 equals 12), and the same type
        // and counterparty.
        val approximateDuplicate = book.drafts.values.any { record ->
            record.source.startsWith(source) &&
                abs(record.input.occurredAt - at) <= 120_000L &&
                record.input.amount.compareTo(BigDecimal(parsed.amount)) == 0 &&
                record.input.transactionType == parsed.transaction_type &&
                record.input.counterparty == parsed.counterparty
        }
        return if (approximateDuplicate) DuplicateKind.PossiblySameEvent else DuplicateKind.No
    }

    /**
     * "notification:k1@2#c7" gives "c7". Only a '#' after the '@' counts, so the "#<generation>"
     * of an instance id ("notification:k#1@2") is not taken for a candidate. Without one, or with
     * nothing after it, the result is null.
     */
    private fun candidateFromExternalId(externalId: String?): String? =
        externalId?.substringAfter('@', "")?.substringAfterLast('#', "")?.takeIf(String::isNotBlank)

    /**
     * Only SameEvent counts here, and the candidate id is always null. classify therefore lets
     * EventUpdate and PossiblySameEvent through as Ready and leaves commit to act on them.
     */
    private fun isDuplicate(
        book: LedgerBook,
        source: String,
        parsed: QuickDraft,
        digest: String,
        at: Long,
        eventKey: String? = null,
        eventRevision: Long? = null,
        eventInstanceId: String? = null,
    ): Boolean = duplicateKind(
        book,
        source,
        parsed,
        digest,
        at,
        eventKey,
        eventRevision,
        eventInstanceId,
        candidateId = null,
    ) == DuplicateKind.SameEvent

    /**
     * Returns Settled at the first failing check, in the order source, status, signal, amount
     * count, direction, template, validation, duplicate. Only a notification that passes all of
     * them becomes Ready; classify never writes to the book.
     */
    fun classify(
        book: LedgerBook,
        settings: AutoSettings,
        pkg: String,
        title: String,
        parts: List<String>,
        at: Long,
        templates: String,
        eventKey: String? = null,
        eventRevision: Long? = null,
        eventInstanceId: String? = null,
    ): NotificationDecision {
        val src = source(pkg)
        // Parts are de-duplicated and joined by newlines, and contentBlock prefixes the title. All
        // evidence regexes and the digest run on contentBlock, so a signal found only in the title
        // still counts.
        val content = parts.filter(String::isNotBlank).distinct().joinToString("\n")
        val contentBlock = "$title\n$content"
        // The part count is taken before de-duplication, so repeated parts are counted each time.
        val summary = "$src · ${if (title.isNotBlank()) "有标题" else "无标题"} · ${parts.count { it.isNotBlank() }} 个内容字段"
        // Diagnostic spans only: offsets into contentBlock with an exclusive end, at most 12 per
        // pattern, snippets cut to 48 characters, de-duplicated by position and label. They fill
        // IntakeResult and never affect the decision.
        val semanticMatches = (
            listOf(
                outgoingEvidence to "支出线索",
                incomingEvidence to "收入线索",
            ) + transactionAmountPatterns.map { it to "金额候选" }
            ).flatMap { (pattern, label) ->
            pattern.findAll(contentBlock).take(12).map { match ->
                NotificationDiagnosticSpan(match.range.first, match.range.last + 1, label, match.value.take(48))
            }.toList()
        }.distinctBy { Triple(it.start, it.endExclusive, it.label) }
        // The second pattern marks a non-transaction word followed, within 24 characters of the
        // same clause, by an amount, which shows why such a number was ignored.
        val excludedSpans = listOf(
            nonFinancialStatus to "排除状态",
            Regex("""(?:余额|原价|优惠|立减|折扣|手续费|积分|红包|剩余)[^，。；;\n]{0,24}$amountToken""") to "非交易金额",
        ).flatMap { (pattern, label) ->
            pattern.findAll(contentBlock).take(12).map { match ->
                NotificationDiagnosticSpan(match.range.first, match.range.last + 1, label, match.value.take(48))
            }.toList()
        }.distinctBy { Triple(it.start, it.endExclusive, it.label) }
        // Every settled outcome shares source, time, summary and spans. Hidden is the default;
        // Actionable marks cases the user can still complete by hand.
        fun settled(code: String, message: String, stage: String, listed: NotificationListDisposition = NotificationListDisposition.Hidden) =
            IntakeResult(
                message = message,
                source = src,
                at = at,
                disposition = listed,
                reasonCode = code,
                parseStage = stage,
                summary = summary,
                matchedSpans = semanticMatches,
                excludedSpans = excludedSpans,
            )
        // The source check comes first, so disabled sources settle before any parsing or
        // diagnostics affect the outcome.
        if (!settings.accepts(src)) return NotificationDecision.Settled(
            src, at, contentBlock,
            settled("SOURCE_DISABLED", "已停用", "source"),
        )
        if (nonFinancialStatus.containsMatchIn(contentBlock)) return NotificationDecision.Settled(
            src, at, contentBlock,
            settled("NON_FINANCIAL_STATUS", "已隐藏：非成功资金变动", "status"),
        )

        val amounts = transactionAmounts(title, parts)
        val hasSemanticFinancialSignal = outgoingEvidence.containsMatchIn(contentBlock) ||
            incomingEvidence.containsMatchIn(contentBlock) || amounts.isNotEmpty()
        // Neither direction evidence nor any extracted amount means the text is not treated as
        // financial.
        if (!hasSemanticFinancialSignal) return NotificationDecision.Settled(
            src, at, contentBlock,
            settled("NO_FINANCIAL_SIGNAL", "已隐藏：未匹配财务线索", "semantic-filter"),
        )
        // Direction evidence alone, with no amount, is kept actionable rather than hidden.
        if (amounts.isEmpty()) return NotificationDecision.Settled(
            src, at, contentBlock,
            settled("MISSING_TRANSACTION_AMOUNT", "待补充：未找到交易金额", "amount-extraction", NotificationListDisposition.Actionable),
        )
        // Two distinct amounts, for example 30 and 45 in separate clauses, cannot be resolved
        // automatically; equal amounts already merged in the set.
        if (amounts.size > 1) return NotificationDecision.Settled(
            src, at, contentBlock,
            settled("MULTIPLE_TRANSACTION_AMOUNTS", "待补充：发现多个交易金额", "amount-disambiguation", NotificationListDisposition.Actionable),
        )
        val amount = amounts.single()
        val notificationOutgoing = outgoingEvidence.containsMatchIn(contentBlock)
        val notificationIncoming = incomingEvidence.containsMatchIn(contentBlock)
        // Equal means both or neither matched. For example, text containing both 消费 and 到账 is
        // ambiguous.
        if (notificationOutgoing == notificationIncoming) return NotificationDecision.Settled(
            src, at, contentBlock,
            settled("DIRECTION_AMBIGUOUS", "待补充：收支方向不明确", "direction", NotificationListDisposition.Actionable),
        )

        val parsed: QuickDraft
        // SMS notifications build the draft directly: CNY, no counterparty, with the type taken
        // from the incoming evidence.
        if (src == "短信") {
            parsed = QuickDraft(
                occurred_at = Instant.ofEpochMilli(at).toString(),
                transaction_type = if (notificationIncoming) "income" else "expense",
                amount = amount.toPlainString(),
                currency = "CNY",
                description = "短信收支通知",
            )
        } else {
            val parsedAt = Instant.ofEpochMilli(at)
            // The parser receives the already chosen amount as an override. When it returns null,
            // payment-app notifications whose title has no trusted phrase are hidden as chat-like;
            // any other failure stays actionable.
            parsed = NotificationParser.parse(
                packageName = pkg,
                title = title,
                text = content,
                postedAt = parsedAt,
                templatesJson = templates,
                amountOverride = amount.toPlainString(),
            ) ?: return if (
                (src == "微信" || src == "支付宝") && !trustedFinancialTitle(src, title)
            ) NotificationDecision.Settled(
                src, at, contentBlock,
                settled("UNSUPPORTED_CHAT_LIKE_NOTIFICATION", "已隐藏：未匹配支持的财务通知", "template"),
            ) else NotificationDecision.Settled(
                src, at, contentBlock,
                settled(
                    "UNSUPPORTED_FINANCIAL_TEMPLATE", "待补充：通知模板尚未支持",
                    "template", NotificationListDisposition.Actionable,
                ),
            )
        }

        // In the SMS branch this always passes, because the amount string came from the same
        // value; it guards the parser's result.
        if (BigDecimal(parsed.amount).compareTo(amount) != 0) return NotificationDecision.Settled(
            src, at, contentBlock,
            settled("AMOUNT_CONFLICT", "待补充：交易金额冲突", "validation", NotificationListDisposition.Actionable),
        )
        // The direction is already unambiguous here, so any parsed type other than "expense" on
        // outgoing text, or "expense" on incoming text, is a conflict.
        if ((parsed.transaction_type == "expense") != notificationOutgoing) return NotificationDecision.Settled(
            src, at, contentBlock,
            settled("DIRECTION_CONFLICT", "待补充：收支方向冲突", "validation", NotificationListDisposition.Actionable),
        )

        val digest = digestOf(pkg, contentBlock)
        // Only SameEvent settles here; weaker duplicate kinds are reconsidered in commit.
        if (isDuplicate(book, src, parsed, digest, at, eventKey, eventRevision, eventInstanceId)) {
            return NotificationDecision.Settled(
                src, at, contentBlock,
                settled("DUPLICATE_NOTIFICATION", "已隐藏：重复通知", "deduplication"),
            )
        }
        // Only the two payment-app sources pass a channel to defaultSourceAccountId; other sources
        // pass null.
        val channel = src.takeIf { it == "微信" || it == "支付宝" }
        // Since hasBalance requires 微信 or 支付宝 and highConfidence excludes 微信, in practice only 支付宝
        // notifications mentioning 余额 can qualify.
        val hasBalance = (src == "微信" && contentBlock.contains("零钱")) ||
            (src == "支付宝" && contentBlock.contains("余额"))
        // 仅非微信来源的余额类通知且带有对方名称时视为高置信度
        val highConfidence = src != "微信" && hasBalance && !parsed.counterparty.isNullOrBlank()
        // Ready carries everything commit needs, including a prebuilt pending result that commit
        // copies for each outcome.
        return NotificationDecision.Ready(
            source = src, at = at, text = contentBlock, parsed = parsed,
            digest = digest, channel = channel, highConfidence = highConfidence,
            pending = settled(
                "PENDING_WRITE",
                if (highConfidence) "待写入：可确认交易" else "待写入：需核对账户或商户",
                "ledger-draft", NotificationListDisposition.Actionable,
            ),
            eventKey = eventKey, eventRevision = eventRevision, eventInstanceId = eventInstanceId,
        )
    }

    /**
     * Re-checks the source and duplicates against the book as it is when commit runs, which may
     * differ from when classify ran. It then refreshes or ingests a draft, may set a rule
     * category, and auto-confirms only when every condition allows.
     */
    fun commit(
        book: LedgerBook,
        settings: AutoSettings,
        decision: NotificationDecision.Ready,
        activeRules: List<ActiveTemplateRule> = emptyList(),
    ): IntakeResult {
        if (!settings.accepts(decision.source)) return decision.pending.copy(
            message = "已停用", disposition = NotificationListDisposition.Hidden,
            reasonCode = "SOURCE_DISABLED", parseStage = "source",
        )
        // With a null candidate id, the event tier only sees drafts that carry no candidate id, so
        // drafts written from model proposals are not matched here.
        when (duplicateKind(
            book = book,
            source = decision.source,
            parsed = decision.parsed,
            digest = decision.digest,
            at = decision.at,
            eventKey = decision.eventKey,
            eventRevision = decision.eventRevision,
            eventInstanceId = decision.eventInstanceId,
            candidateId = null,
        )) {
            DuplicateKind.SameEvent -> return decision.pending.copy(
                message = "已隐藏：重复通知", disposition = NotificationListDisposition.Hidden,
                reasonCode = "DUPLICATE_NOTIFICATION", parseStage = "deduplication",
            )
            DuplicateKind.EventUpdate -> {
                val eventIdentity = decision.eventInstanceId ?: decision.eventKey
                // EventUpdate guarantees a pending draft with this identity and no candidate id
                // exists, so first does not throw; a model candidate's draft of the same event is
                // left alone.
                val stalePending = book.drafts.values.first { record ->
                    record.status == "pending" &&
                        (record.input.sourceEventInstanceId ?: record.input.sourceEventKey) == eventIdentity &&
                        (record.input.sourceEventCandidateId ?: candidateFromExternalId(record.input.externalId)) == null
                }
                // A draft the user has edited is never overwritten; the update is reported and
                // hidden.
                if (stalePending.edited) {
                    return decision.pending.copy(
                        message = "通知内容已更新，已编辑草稿未覆盖",
                        disposition = NotificationListDisposition.Hidden,
                        reasonCode = "EVENT_UPDATE_PROTECTED",
                        parseStage = "ledger-draft",
                    )
                }
                // 未编辑的旧草稿按新通知同步时间、方向、金额、对方与事件版本
                book.refreshDraftFromSource(
                    stalePending.input.id,
                    stalePending.input.copy(
                        occurredAt = decision.at,
                        transactionType = decision.parsed.transaction_type,
                        amount = BigDecimal(decision.parsed.amount),
                        counterparty = decision.parsed.counterparty
                            ?: stalePending.input.counterparty,
                        sourceEventRevision = decision.eventRevision,
                        sourceEventInstanceId = decision.eventInstanceId,
                    ),
                )
                // The refresh leaves the external id as first written; later revision checks use
                // the updated sourceEventRevision.
                return decision.pending.copy(
                    message = "通知内容已更新，待核对草稿已同步（请重新核对金额）",
                    disposition = NotificationListDisposition.Financial,
                    reasonCode = "PENDING_UPDATED",
                    parseStage = "ledger-draft",
                    draftId = stalePending.input.id,
                )
            }
            // Both fall through to writing a new draft.
            DuplicateKind.PossiblySameEvent -> Unit
            DuplicateKind.No -> Unit
        }
        // Repeats the same check with the same arguments; reaching here means the result is
        // PossiblySameEvent or No, and only the former is flagged.
        val possibleDuplicate = duplicateKind(
            book = book,
            source = decision.source,
            parsed = decision.parsed,
            digest = decision.digest,
            at = decision.at,
            eventKey = decision.eventKey,
            eventRevision = decision.eventRevision,
            eventInstanceId = decision.eventInstanceId,
            candidateId = null,
        ) == DuplicateKind.PossiblySameEvent

        // Rules apply only when the parser gave no category, and the first matching rule in list
        // order wins, so callers control precedence by ordering activeRules.
        var activeRule: ActiveTemplateRule? = activeRules.takeIf {
            decision.parsed.category.isNullOrBlank()
        }?.firstOrNull { rule ->
            rule.draft.matches(
                ConfirmedRecord(
                    recordKey = "live",
                    body = decision.text,
                    amount = decision.parsed.amount, counterparty = decision.parsed.counterparty,
                    direction = decision.parsed.transaction_type,
                    scopeKey = ConfirmedRecordSource.scopeOf(null, decision.eventKey),
                )
            )
        }
        // The audit line records confidence, version, the possible-duplicate flag and any matched
        // rule id with its version.
        val audit = buildString {
            append("${decision.source} · ${if (decision.highConfidence) "高置信度" else "需核对账户或商户"} · 解析 $VERSION")
            if (possibleDuplicate) append(" · 可能重复：两分钟内同商户同金额")
            activeRule?.let { append(" · L1 命中 ${it.ruleId}@v${it.version}（分类映射）") }
        }
        // The accounts are ensured before defaultSourceAccountId picks the account by type, CNY
        // and channel.
        book.ensureDefaultAccounts()
        val accountId = book.defaultSourceAccountId(
            decision.parsed.transaction_type, "CNY", decision.channel,
        )
        // External id is "notification:<identity>@<revision or 0>", for example
        // "notification:k1#1@2". Nothing follows the revision, so the candidate id read back from
        // it is null.
        val durableEventIdentity = decision.eventInstanceId ?: decision.eventKey
        // Without an event key, the digest form is written; duplicateKind's digest tier matches
        // exactly this string.
        val externalId = if (durableEventIdentity != null) {
            "notification:$durableEventIdentity@${decision.eventRevision ?: 0L}"
        } else "notification:${decision.digest}"
        // The description is replaced with a fixed label before ingest; the parsed amount, type
        // and counterparty are kept.
        val draft = LedgerIntake.ingest(
            book,
            decision.parsed.copy(
                description = "通知记账",
                external_id = externalId,
            ),
            audit, accountId,
        )
        // Without this binding the draft's event identity would be null, and the next revision
        // would miss it in the event tier and write a second draft.
        if (decision.eventKey != null) {
            // 首写入同样绑定事件标识、版本和实例
            book.refreshDraftFromSource(
                draft.input.id,
                draft.input.copy(
                    sourceEventKey = decision.eventKey,
                    sourceEventRevision = decision.eventRevision,
                    sourceEventInstanceId = decision.eventInstanceId,
                ),
            )
        }
        // The current input is read back from the book, so the event fields bound just above
        // survive the category update.
        activeRule?.let { matchedRule ->
            book.updateDraft(draft.input.id, book.drafts.getValue(draft.input.id).input.copy(category = matchedRule.draft.category))
        }
        val provenance = activeRule?.let { RuleProvenance(it.ruleId, it.version) }
            ?: BUILTIN_TEMPLATE_PROVENANCE
        // 疑似重复或命中的规则不允许自动入账时，只进入待核对
        val ruleAllowsAutoPost = activeRule?.mayAutoPost ?: true
        // Auto-posting needs all four conditions: high confidence, autoPost enabled, no possible
        // duplicate, and a matched rule that permits it (no rule counts as permitted).
        if (decision.highConfidence && settings.autoPost && !possibleDuplicate && ruleAllowsAutoPost) {
            book.confirmDraft(draft.input.id, confirmation = ConfirmationSource.AutoPosted, ruleProvenance = provenance)
            return decision.pending.copy(
                message = "已自动入账", disposition = NotificationListDisposition.Financial,
                reasonCode = "AUTO_POSTED", parseStage = "ledger-confirmed", draftId = draft.input.id,
            )
        }
        // Everything else stays pending, with a distinct message when the two-minute duplicate
        // check fired.
        return decision.pending.copy(
            message = if (possibleDuplicate)
                "已进入待核对（可能重复：请与上一笔比对）"
            else "已进入待核对",
            disposition = NotificationListDisposition.Financial,
            reasonCode = "PENDING_REVIEW", parseStage = "ledger-draft", draftId = draft.input.id,
        )
    }

    /**
     * Captures the draft's input, status and edited flag so applyModelCategory can later detect
     * any change; returns null if the draft is gone.
     */
    fun classificationSnapshot(book: LedgerBook, draftId: String): DraftClassificationSnapshot? {
        val record = book.drafts[draftId] ?: return null
        return DraftClassificationSnapshot(record.input, record.status, record.edited)
    }

    /**
     * Sets a category only on a pending, still uncategorised draft, with a category from the
     * allowed set. The optional expectations must also still hold. Every failed guard returns
     * false without touching the book.
     */
    fun applyModelCategory(
        book: LedgerBook,
        draftId: String,
        categoryName: String,
        allowedCategories: Set<String>,
        expectedCounterparty: String? = null,
        expectedAmount: String? = null,
        expectedSnapshot: DraftClassificationSnapshot? = null,
    ): Boolean {
        val draft = book.drafts[draftId] ?: return false
        if (draft.status != "pending") return false
        if (!draft.input.category.isNullOrBlank()) return false
        if (categoryName !in allowedCategories) return false
        if (expectedSnapshot != null && DraftClassificationSnapshot(
                draft.input,
                draft.status,
                draft.edited,
            ) != expectedSnapshot
        ) return false
        if (expectedCounterparty != null && draft.input.counterparty != expectedCounterparty) {
            return false
        }
        // The stored amount is compared as a plain string with trailing zeros stripped, so 12.50
        // must be expected as "12.5".
        if (
            expectedAmount != null &&
                draft.input.amount.stripTrailingZeros().toPlainString() != expectedAmount
        ) return false

        book.updateDraft(draftId, draft.input.copy(category = categoryName))
        return true
    }

    /**
     * Describes an existing draft as an already financial candidate whose amount, currency,
     * direction, counterparty and success are confirmed, leaving only the category missing. A
     * blank currency becomes null, and unrecognised types map to Unknown.
     */
    fun classifyTarget(draftId: String, input: DraftInput) =
        RecognitionCandidate(
            id = "draft-$draftId",
            result = RecognitionResult(
                verdict = RecognitionVerdict.Financial,
                fields = RecognitionFields(
                    input.amount.stripTrailingZeros().toPlainString(),
                    input.currency.takeIf(String::isNotBlank),
                    when (input.transactionType) {
                        "expense" -> TransactionDirection.Expense
                        "income" -> TransactionDirection.Income
                        "refund" -> TransactionDirection.Refund
                        "transfer" -> TransactionDirection.Transfer
                        else -> TransactionDirection.Unknown
                    },
                    input.counterparty,
                    true,
                ),
                missing = listOf("分类待补全"),
                stage = RecognitionStage.Rules,
                engineVersion = "rules/${VERSION}",
            ),
            confirmedFields = setOf(
                RecognitionRequestedField.Amount,
                RecognitionRequestedField.Currency,
                RecognitionRequestedField.Direction,
                RecognitionRequestedField.Counterparty,
                RecognitionRequestedField.TransactionSucceeded,
            ),
        )

    /**
     * The write path for model proposals. It rejects disabled sources, unsuccessful transactions
     * and non-CNY currency, then dedups by event identity plus candidate id. An unedited pending
     * draft of the same candidate is refreshed; otherwise a new pending draft is ingested. It
     * never auto-confirms.
     */
    fun commitModelProposal(
        book: LedgerBook,
        settings: AutoSettings,
        proposal: ModelProposal,
        pending: IntakeResult,
    ): IntakeResult {
        if (!settings.accepts(proposal.source)) return pending.copy(
            message = "已停用", disposition = NotificationListDisposition.Hidden,
            reasonCode = "SOURCE_DISABLED", parseStage = "source",
        )
        // Only an explicit false stops here; a null success value proceeds.
        if (proposal.transactionSucceeded == false) {
            return pending.copy(
                message = "模型识别为未成功交易，未生成草稿",
                disposition = NotificationListDisposition.Hidden,
                reasonCode = "TRANSACTION_NOT_SUCCEEDED",
                parseStage = "status",
            )
        }
        // Only CNY produces a draft; foreign and unknown currencies settle hidden instead of
        // defaulting.
        val currency = when (proposal.currencyKind) {
            RecognitionCandidateCurrency.Cny -> "CNY"
            RecognitionCandidateCurrency.Foreign -> return pending.copy(
                message = "模型识别为外币，未生成草稿，请人工确认",
                disposition = NotificationListDisposition.Hidden,
                reasonCode = "CURRENCY_FOREIGN",
                parseStage = "currency",
            )
            RecognitionCandidateCurrency.Unknown -> return pending.copy(
                message = "币种未知，未生成草稿（不得默认按人民币记账）",
                disposition = NotificationListDisposition.Hidden,
                reasonCode = "CURRENCY_UNKNOWN",
                parseStage = "currency",
            )
        }

        val parsed = QuickDraft(
            occurred_at = Instant.ofEpochMilli(proposal.at).toString(),
            transaction_type = proposal.direction,
            amount = proposal.amount,
            currency = currency,
            counterparty = proposal.counterparty,
            description = "通知记账（模型补全）",
        )

        // Blank strings and non-positive revisions become null, so they compare equal to drafts
        // stored without those fields.
        val proposalEventKey = proposal.eventKey?.takeIf(String::isNotBlank)
        val proposalEventRevision = proposal.eventRevision?.takeIf { it > 0L }
        val proposalEventInstanceId = proposal.eventInstanceId?.takeIf(String::isNotBlank)
        val proposalCandidateId = proposal.candidateId?.takeIf(String::isNotBlank)
        when (duplicateKind(
            book, proposal.source, parsed, proposal.digest, proposal.at,
            proposalEventKey, proposalEventRevision, proposalEventInstanceId, proposalCandidateId,
        )) {
            DuplicateKind.SameEvent -> return pending.copy(
                message = "已隐藏：重复通知",
                disposition = NotificationListDisposition.Hidden,
                reasonCode = "DUPLICATE_NOTIFICATION",
                parseStage = "deduplication",
            )
            DuplicateKind.EventUpdate -> {
                val eventIdentity = proposalEventInstanceId ?: proposal.eventKey
                // As in commit, this lookup also requires the candidate id, so each model
                // candidate updates only its own draft.
                val stalePending = book.drafts.values.first { record ->
                    record.status == "pending" &&
                        (record.input.sourceEventInstanceId ?: record.input.sourceEventKey) == eventIdentity &&
                        (record.input.sourceEventCandidateId ?: candidateFromExternalId(record.input.externalId)) == proposalCandidateId
                }
                // As in commit, an edited draft keeps the user's values.
                if (stalePending.edited) {
                    return pending.copy(
                        message = "模型结果已更新，已编辑草稿未覆盖",
                        disposition = NotificationListDisposition.Hidden,
                        reasonCode = "EVENT_UPDATE_PROTECTED",
                        parseStage = "ledger-draft-model",
                    )
                }
                // Unlike commit's refresh, this one also resets currency, account, description and
                // counterparty; a null counterparty replaces the old one.
                book.ensureDefaultAccounts()
                val channel = proposal.source.takeIf { it == "微信" || it == "支付宝" }
                val accountId = book.defaultSourceAccountId(
                    parsed.transaction_type, currency, channel,
                )
                book.refreshDraftFromSource(
                    stalePending.input.id,
                    stalePending.input.copy(
                        occurredAt = proposal.at,
                        transactionType = proposal.direction,
                        amount = BigDecimal(proposal.amount),
                        currency = currency,
                        sourceAccountId = accountId,
                        counterparty = proposal.counterparty,
                        description = "通知记账（模型补全）",
                        sourceEventKey = proposalEventKey,
                        sourceEventRevision = proposalEventRevision,
                        sourceEventInstanceId = proposalEventInstanceId,
                        sourceEventCandidateId = proposalCandidateId,
                    ),
                )
                return pending.copy(
                    message = "模型结果已更新，待核对草稿已同步（请重新核对金额）",
                    disposition = NotificationListDisposition.Financial,
                    reasonCode = "PENDING_UPDATED_MODEL",
                    parseStage = "ledger-draft-model",
                    draftId = stalePending.input.id,
                )
            }
            DuplicateKind.PossiblySameEvent, DuplicateKind.No -> Unit
        }
        // Same call as the one above; reaching here leaves only PossiblySameEvent or No.
        val possibleDuplicate = duplicateKind(
            book, proposal.source, parsed, proposal.digest, proposal.at,
            proposalEventKey, proposalEventRevision, proposalEventInstanceId, proposalCandidateId,
        ) == DuplicateKind.PossiblySameEvent

        book.ensureDefaultAccounts()
        val channel = proposal.source.takeIf { it == "微信" || it == "支付宝" }
        val accountId = book.defaultSourceAccountId(parsed.transaction_type, currency, channel)
        // Repeated conflicts are collapsed, and an empty list becomes null so the audit and
        // message skip the conflict part.
        val conflicts = proposal.conflicts.distinct().ifEmpty { null }
        val audit = buildString {
            append("${proposal.source} · 模型补全待核对 · 解析 $VERSION")
            conflicts?.let { append(" · 冲突：${it.joinToString("；")}") }
            if (proposal.candidateId.isNotBlank()) append(" · 候选 ${proposal.candidateId}")
            if (possibleDuplicate) append(" · 可能重复：两分钟内同商户同金额")
        }
        val durableEventIdentity = proposalEventInstanceId ?: proposalEventKey
        // Example: instance "k1", revision 2, candidate "c7" gives "notification:k1@2#c7", which
        // candidateFromExternalId reads back as "c7".
        val externalId = if (!durableEventIdentity.isNullOrBlank()) {
            "notification:$durableEventIdentity@${proposal.eventRevision}${proposal.candidateId.takeIf(String::isNotBlank)?.let { "#$it" } ?: ""}"
        } else "notification:${proposal.digest}"
        val draft = LedgerIntake.ingest(
            book,
            parsed.copy(external_id = externalId),
            audit, accountId,
        )
        // Binds the event fields and candidate id so later proposals for the same candidate find
        // this draft.
        if (!durableEventIdentity.isNullOrBlank()) {
            book.refreshDraftFromSource(
                draft.input.id,
                draft.input.copy(
                    sourceEventKey = proposalEventKey,
                    sourceEventRevision = proposalEventRevision,
                    sourceEventInstanceId = proposalEventInstanceId,
                    sourceEventCandidateId = proposalCandidateId,
                ),
            )
        }
        // Conflicts take precedence over the possible-duplicate message when both apply.
        val message = when {
            conflicts != null -> "已进入待核对（模型补全，存在冲突：${conflicts.joinToString("；")}）"
            possibleDuplicate -> "已进入待核对（模型补全，可能重复：请与上一笔比对）"
            else -> "已进入待核对（模型补全）"
        }
        return pending.copy(
            message = message,
            disposition = NotificationListDisposition.Financial,
            reasonCode = "PENDING_REVIEW_MODEL",
            parseStage = "ledger-draft-model",
            draftId = draft.input.id,
        )
    }

    /**
     * Passes no instance id, so event identity falls back to eventKey for everything process
     * writes.
     */
    fun process(
        book: LedgerBook,
        settings: AutoSettings,
        pkg: String,
        title: String,
        parts: List<String>,
        at: Long,
        templates: String,
        activeRules: List<ActiveTemplateRule> = emptyList(),
        eventKey: String? = null,
        eventRevision: Long? = null,
    ): IntakeResult = when (
        val decision = classify(
            book, settings, pkg, title, parts, at, templates, eventKey, eventRevision,
        )
    ) {
        is NotificationDecision.Settled -> decision.result
        is NotificationDecision.Ready -> commit(book, settings, decision, activeRules)
    }

    /**
     * Only the title is checked; any source other than the two payment apps returns false.
     */
    private fun trustedFinancialTitle(source: String, title: String): Boolean = when (source) {
        "微信" -> Regex("""微信支付|付款成功|已支付|支付成功|收款|收到转账""").containsMatchIn(title)
        "支付宝" -> Regex("""支付宝|付款成功|支付成功|已付款|收款成功|已收款|到账""").containsMatchIn(title)
        else -> false
    }
}
